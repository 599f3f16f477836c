package com.norleren.gl.FrontEnd

import app.drawer.DrawerMenuAdapter
import app.family.BaseMapActivity

/**
 * The side drawer's list for users without a role (BaseMapActivity.onCreate); role users get
 * DrawerMenuAdapter itself. Both show the same groups.
 */
class DrawerListAdapter(activity: BaseMapActivity) : DrawerMenuAdapter(activity)
