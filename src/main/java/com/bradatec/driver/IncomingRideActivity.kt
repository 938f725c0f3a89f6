package com.bradatec.driver

class IncomingRideActivity : android.app.Activity()
