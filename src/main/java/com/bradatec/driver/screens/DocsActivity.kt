package com.bradatec.driver.screens

class DocsActivity : android.app.Activity()
