package com.norleren.gl

import android.app.Application

class KGL : Application()
