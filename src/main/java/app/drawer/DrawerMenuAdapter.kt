/*
 * Builds the navigation drawer's expandable menu: a device-specific help row, then family, places,
 * settings, help, about and web-version rows. Only places expands, into one row per zone. Zone
 * keys are copied from KGL at construction. After that, the addZone and removeZone callbacks keep
 * them current, changing the key list only on the main thread before refreshing. Each child row
 * reads its zone from KGL by key at bind time and centers the map on it when clicked. Group rows
 * start activities or dialogs through small listener objects and private helpers, some of which
 * reach the activity through KGL.activityRef rather than the clicked view.
 */
package app.drawer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import app.geoloc.R
import com.norleren.gl.Containers.Geozone
import com.norleren.gl.KGL
import com.norleren.gl.view.acivity.AboutActivity
import com.norleren.gl.view.acivity.EditActivity
import com.norleren.gl.view.acivity.FaqActivity
import com.norleren.gl.view.acivity.HuaweiSettingsActivity
import com.norleren.gl.view.acivity.MembersActivity
import com.norleren.gl.view.acivity.QRActivity
import com.norleren.gl.view.acivity.SamsungSettingsActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import app.family.BaseMapActivity
import java.util.ArrayList
import org.jetbrains.anko.sdk27.listeners.onClick
import app.support.DontKillMyAppDialog
import app.support.XiaomiAutoStartDialog
import android.os.Handler
import android.os.Looper
import app.support.getKglFromContext
import app.support.toBundle
import sync.ZoneListener

/**
 * Drawer menu with seven fixed groups. Only the places group has children, one row per zone key.
 * As a zone watcher it keeps that list in step with KGL.
 */
open class DrawerMenuAdapter(context:Context):BaseExpandableListAdapter(),ZoneListener {
    /**
     * A child's index in this list is its position in the places group, so the list is only
     * changed on the main thread, where the list view reads it.
     */
    private val zoneKeys: ArrayList<String>;
    private val kgl: KGL;
    /**
     * Left padding of child rows, resolved once from 59dp to pixels.
     */
    private val childPaddingStart: Int
    /**
     * Top, bottom and right padding of child rows, 5dp in pixels.
     */
    private val childPaddingVertical: Int

    init {
        childPaddingStart = context.dip(59);
        childPaddingVertical = context.dip(5);
        // kgl is read before its keys are copied, and the watcher is registered only after the
        // copy, so later callbacks apply to an already filled list.
        kgl = context.getKglFromContext();
        zoneKeys = ArrayList(kgl.zones.keys);
        KGL.addZoneWatcher(this);
    }

    /**
     * Called by KGL when a zone appears, possibly off the main thread. A key reported twice is
     * listed twice, since ArrayList.add does not check for duplicates.
     */
    override fun addZone(key: String, zone: Geozone) {
        if(Looper.myLooper() == Looper.getMainLooper()){
            zoneKeys.add(key);
            notifyDataSetChanged();
        }else{
            // Off the main thread the change is posted, so the key appears only once the main
            // looper runs it; until then getChildrenCount still reports the old size.
            Handler(Looper.getMainLooper()).post{
                zoneKeys.add(key);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the first matching key; an unknown key leaves the list unchanged but still triggers
     * a refresh.
     */
    override fun removeZone(key: String) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            zoneKeys.remove(key);
            notifyDataSetChanged();
        }
        else
        {
            Handler(Looper.getMainLooper()).post {
                zoneKeys.remove(key);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Children carry no data object; rows are bound by key in getChildView instead.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return null;
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids are positions, so the third zone row has id 2 whichever zone it shows.
        return childPosition.toLong();
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, view: View?, parent: ViewGroup): View? {
        val context = parent.context;
        // A recycled view is reused as the row; a new TextView is made only when none is given.
        var convertView = view as TextView?;
        if(convertView == null)
            convertView = TextView(context);
        // The zone is looked up fresh on each bind by its key, so renamed zones show their current
        // name. A zone removed off the main thread is gone before its posted key removal runs.
        val zone = kgl.zones[zoneKeys[childPosition]] ?: return convertView;
        convertView.text = "\u2022 ${zone.name}";
        convertView.tag = zoneKeys[childPosition];
        convertView.setPadding(childPaddingStart,childPaddingVertical,childPaddingVertical,childPaddingVertical);
        // The click lambda captures the zone object read during this bind, so a later rename is
        // not seen by the click until the row is rebound.
        convertView.setOnClickListener { centerOnZone(zone, it) };
        convertView.setTextColor(Color.WHITE);
        convertView.textSize = 16f;
        return convertView;
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Group 2 is places because getGroupView shifts positions by one: group 0 is the
        // manufacturer help row and group 1 is family.
        return if (groupPosition == 2) {
            zoneKeys.size
        } else {
            0
        }
    }

    override fun getGroup(groupPosition: Int): Any? {
        // Returns the live zone map for the places group and null for every other group.
        return if (groupPosition == 2) {
            kgl.zones
        } else {
            null
        }
    }

    override fun getGroupCount(): Int {
        return 7;
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong();
    }

    /**
     * A new TextView is built on every call; the recycled view argument is ignored.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, parent: ViewGroup): View {
        val context = parent.context;
        val textView = TextView(context);
        textView.setTextColor(Color.WHITE);
        var icon: Int? = null;
        // Positions are shifted down by one, so group 0 maps to -1 and group 6 to 5; for example,
        // group 2 gives 1, the places row.
        when(groupPosition-1)
        {
            0->{
                textView.setText(R.string.family);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.profile_1,0,0,0);
                // Anko's onClick passes the view as nullable, hence it!!. The listener objects are
                // stateless singletons shared by all rows.
                textView.onClick { FamilyClickListener(it!!) };
            }
            1->{
                textView.setText(R.string.places);
                // Places gets no click listener, leaving taps to the expandable list itself.
                icon = R.drawable.place;
            }
            2->{
                textView.setText(R.string.settings);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cogwheel,0,0,0);
                textView.onClick { SettingsClickListener(it!!) };
            }
            3->{
                textView.setText(R.string.help);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.round,0,0,0);
                textView.onClick { FaqClickListener(it!!) };

            }
            4->{
                textView.setText(R.string.about);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.exclamation,0,0,0);
                textView.onClick { AboutClickListener(it!!) };
            }
            5->{
                textView.setText(context.getString(R.string.web_version_title))
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_www,0,0,0);
                textView.onClick { QrClickListener(it!!) };
            }
            -1->{
                // Manufacturer specific help entry; an empty view when no helper applies to this device.
                if(SamsungSettingsActivity.isSamsungDevice())
                {
                    // Vendor checks are tried in order and the first match wins, so a device that
                    // passes the Samsung check is never offered the Xiaomi entry.
                    textView.text = "Samsung Help";
                    textView.setOnClickListener { openSamsungSettings(it) } ;
                    icon = R.drawable.ic_tools_2;
                }
                else if(XiaomiAutoStartDialog.isXiaomi())
                {
                    textView.text = "Xiaomi Help";
                    textView.setOnClickListener{openXiaomiSettings(it)};
                    icon = R.drawable.ic_tools_2;
                }
                else if(HuaweiSettingsActivity.checkEmui())
                {
                    textView.text = "Huawei Help";
                    textView.setOnClickListener { openHuaweiSettings(it) };
                    icon = R.drawable.ic_tools_2;
                }
                else if(DontKillMyAppDialog.isRestrictedDevice()){
                    textView.text = "${Build.MANUFACTURER} Help";
                    textView.setOnClickListener{openManufacturerHelp(it)};
                    icon = R.drawable.ic_tools_2;
                }
                else{
                    // This bare View skips the styling below, so the row has no text, padding or
                    // click handler.
                    return View(context);
                }
            }
        }

        // Only places and the help row set icon; the other groups set their drawable directly
        // above, and the padding below applies either way.
        icon?.let{textView.setCompoundDrawablesWithIntrinsicBounds(it,0,0,0)};
        textView.compoundDrawablePadding = context.dip(20);
        textView.setPadding(context.dip(30), context.dip(8), context.dip(8), context.dip(8));
        textView.textSize = 16f;
        textView.gravity = Gravity.CENTER_VERTICAL;
        textView.setBackgroundResource(R.drawable.drawer_selectable);
        return textView;
    }

    override fun hasStableIds(): Boolean {
        return true;
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true;
    }

    /**
     * Expanding group 0, the help row, makes all group and child views rebuild.
     */
    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupExpanded(groupPosition)
        if(groupPosition == 0)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Casts the row's context to BaseMapActivity. When its map is null the zone is not centered,
     * but the drawer still closes.
     */
    private fun centerOnZone(zone: Geozone,view: View) {
        (view.context as BaseMapActivity).uniMap?.let {
            it.center = zone.center;
        };
        (view.context as BaseMapActivity).drawer.close();
    }

    /**
     * Family and help close the drawer before starting their activity, while settings, about and
     * web version start theirs with the drawer left open.
     */
    private object FamilyClickListener:(View)->Unit
    {
        override fun invoke(view: View) {
            openMembers(view);
        }
        private fun openMembers(view:View) {
            (view.context as? BaseMapActivity)?.drawer?.close();
            view.context.startActivity<MembersActivity>();
        }
    }
    private object SettingsClickListener:(View)->Unit
    {
        override fun invoke(view: View) {
            openEdit(view);
        }
        private fun openEdit(view:View) {
            view.context.startActivity<EditActivity>();
        }
    }
    private object FaqClickListener:(View)->Unit
    {
        override fun invoke(view: View) {
            openFaq(view);
        }
        private fun openFaq(view:View) {
            (view.context as? BaseMapActivity)?.drawer?.close();
            view.context.startActivity<FaqActivity>();
        }
    }
    private object AboutClickListener:(View)->Unit
    {
        override fun invoke(view: View) {
            openAbout(view);
        }
        private fun openAbout(view: View) {
            view.context.startActivity<AboutActivity>();
        }
    }
    private object QrClickListener:(View)->Unit
    {
        override fun invoke(view: View) {
            openQr(view);
        }
        private fun openQr(view:View) {
            view.context.startActivity<QRActivity>();
        }
    }

    private fun openSamsungSettings(view: View)
    {
        // Goes through the activity held in KGL.activityRef, not the clicked view; if that
        // reference is unset or cleared, nothing happens.
        KGL.activityRef?.get()?.apply{startActivity(Intent(this, SamsungSettingsActivity::class.java));};
    }

    private fun openXiaomiSettings(view:View){
        // The first dialog's callback opens a second one on the same manager, so the two appear in
        // sequence with action 3 and then action 2, tagged dkd1 and dkd2.
        val fragmentManager = KGL.activityRef?.get()?.fragmentManager;
        fragmentManager?.let{ manager ->
            val dialog = XiaomiAutoStartDialog();
            dialog.arguments = toBundle("action" to 3);
            dialog.setCallback{
                var dialog = XiaomiAutoStartDialog();
                dialog.arguments = toBundle("action" to 2);
                dialog.show(manager, "dkd2");
            }
            dialog.show(manager, "dkd1");
        }
    }
    private fun openHuaweiSettings(view: View)
    {
        KGL.activityRef?.get()?.apply{startActivity(Intent(this, HuaweiSettingsActivity::class.java));};
    }
    private fun openManufacturerHelp(view: View){
        // Does nothing when no activity is referenced.
        val fragmentManager = KGL.activityRef?.get()?.fragmentManager;
        fragmentManager?.let{
            DontKillMyAppDialog().show(it, "dkd1");
        }
    }
};
