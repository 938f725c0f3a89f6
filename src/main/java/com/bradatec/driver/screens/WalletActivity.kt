package com.bradatec.driver.screens

class WalletActivity : android.app.Activity()
