package com.bradatec.driver.screens

class SupportActivity : android.app.Activity()
