package com.bradatec.driver.verify

class VerifyActivity : android.app.Activity()
