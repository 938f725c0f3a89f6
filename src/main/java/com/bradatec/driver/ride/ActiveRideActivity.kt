package com.bradatec.driver.ride

class ActiveRideActivity : android.app.Activity()
