/*
 * Shows the family's members in a list built in code, with a centred title and a menu item for
 * adding members. onCreate builds the view tree, gives the list its adapter, then calls
 * startListening and subscribes the current KGL. onMemberAdded and onMemberDeleted refill the
 * adapter from the family's member map, while dataListener merges a changed member's snapshot into
 * the stored FamilyPrefs. The active flag, read through isActive, decides when dataListener
 * detaches itself, and onDestroy calls stopListening.
 */
package com.norleren.gl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.geoloc.R;

import com.google.firebase.database.DataSnapshot;
import com.norleren.gl.Containers.Family;
import com.norleren.gl.Containers.FamilyPrefs;
import com.norleren.gl.backend.FamilyListener;

import core.MembersAdapter;

import drawables.BackgroundDrawable;

import fe.h_2;

import fragments.AddMemberDialog;
import fragments.PremiumDialog;

import java.util.Collection;

import oe.l_2;

import pe.k_2;

import utils.AppUtils;
import utils.ErrorLogger;

import wf.j0_2;
import wf.l0_2;
import wf.q_2;
import wf.r_2;
import wf.s_2;

import z7.i_2;

/**
 * Lists family members and keeps the list in step with member changes through FamilyListener.
 * Callbacks refill the adapter, so it must exist before listening starts.
 */
public final class MembersActivity extends AppCompatActivity implements FamilyListener {
    /**
     * Null until onCreate assigns it. Each rebuild reads it three times, and each read goes
     * through the same null check.
     */
    private MembersAdapter adapter;
    /**
     * Starts true and changes only through setActive. dataListener reads it through isActive after
     * each merge.
     */
    private boolean active = true;
    /**
     * Non-premium users may add members only while the family has fewer than this. With 1, a
     * family that already has one member gets the premium dialog.
     */
    private final int premiumLimit = 1;
    /**
     * Returned by getListener. Method a handles errors and method b merges member snapshots.
     */
    private final i_2 dataListener = new i_2() {
        @Override
        public void a(z7.b_2 error) {
            // Errors are only logged, and the listener stays attached.
            k_2.g(error, "p0");
            ErrorLogger.log$default(error, null, 1, null);
        }

        @Override
        public void b(DataSnapshot snapshot) {
            Family family;
            k_2.g(snapshot, "p0");
            KGL kgl = getKgl();
            // Changes are merged into the existing FamilyPrefs object in place. Keys not in the
            // family, and snapshots that read back as null, are ignored.
            if (!(kgl == null || (family = kgl.getFamily()) == null)) {
                // The snapshot key is used as the member id when looking up the family entry.
                String key = snapshot.getKey();
                k_2.d(key);
                FamilyPrefs member = family.get(key);
                if (member != null) {
                    FamilyPrefs updated = snapshot.getValue(FamilyPrefs.class);
                    if (updated == null) {
                        return;
                    }
                    member.update(updated);
                    // Stop listening once the screen is no longer active
                    if (!isActive()) {
                        // Detaching happens only after a successful merge, so the snapshot that
                        // causes the removal is still applied.
                        snapshot.getRef().removeEventListener(this);
                    }
                }
            }
        }
    };

    /**
     * Premium users always get AddMemberDialog; others get it only while below premiumLimit.
     */
    private final void showAddMemberDialog() {
        (AppUtils.getKgl(this).getFamily().getSize() >= this.premiumLimit && !KGL.Companion.isPremium()
                ? new PremiumDialog(R.string.explanation_premium_members, 0, 2, null) : new AddMemberDialog())
                .show(getFragmentManager(), "");
    }

    /**
     * Here m is used only in the log line at the end. The list itself comes from the family map.
     */
    @Override
    public void onMemberAdded(FamilyPrefs m) {
        k_2.g(m, "m");
        MembersAdapter listAdapter = this.adapter;
        ArrayAdapter arrayAdapter = null;
        if (listAdapter == null) {
            k_2.t("adapter");
            listAdapter = null;
        }
        // The whole list is rebuilt from the family map rather than inserting m. Row order follows
        // the map's value order.
        listAdapter.clear();
        MembersAdapter listAdapter2 = this.adapter;
        if (listAdapter2 == null) {
            k_2.t("adapter");
            listAdapter2 = null;
        }
        // This reads the same KGL that getKgl returns, because getKgl also calls AppUtils.getKgl.
        Collection<FamilyPrefs> values = AppUtils.getKgl(this).getFamily().getMembers().values();
        k_2.f(values, "kgl.family.members.values");
        listAdapter2.addAll(h_2.H(values));
        MembersAdapter listAdapter3 = this.adapter;
        if (listAdapter3 == null) {
            k_2.t("adapter");
        } else {
            arrayAdapter = listAdapter3;
        }
        // Refreshes the list once, after it has been cleared and refilled.
        arrayAdapter.notifyDataSetChanged();
        Log.wtf("New member", m.getId());
    }

    /**
     * No behaviour of its own. It hands the change to the interface's default.
     */
    @Override
    public void onMemberChanged(FamilyPrefs m) {
        FamilyListener.DefaultImpls.onMemberChanged(this, m);
    }

    /**
     * The screen does not react to a new KGL object. Member callbacks read the KGL afresh each
     * time.
     */
    @Override
    public void onKglChanged(KGL kgl) {
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    /**
     * Called once, near the end of onCreate, after the adapter exists.
     */
    public void startListening() {
        FamilyListener.DefaultImpls.startListening(this);
    }

    /**
     * Called from onDestroy, pairing with the call in onCreate.
     */
    public void stopListening() {
        FamilyListener.DefaultImpls.stopListening(this);
    }

    /**
     * Handled entirely by the interface's default.
     */
    @Override
    public void onMemberKey(String id) {
        FamilyListener.DefaultImpls.onMemberKey(this, id);
    }

    /**
     * Looked up on every call and not cached, so callers always see the current KGL.
     */
    @Override
    public KGL getKgl() {
        return AppUtils.getKgl(this);
    }

    /**
     * The body is built in code with no layout file. Root, content, toolbar and list are created
     * in that order, and the action bar is set up afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        l_2<Context, l0_2> rootFactory = wf.c_2.r.d();
        yf.a_2 anko = yf.a_2.a;
        View root = rootFactory.invoke(anko.l(this, 0));
        l0_2 rootLayout = (l0_2) root;
        // The content layout's context comes from the root layout, so it is created as the root's
        // child.
        View content = (View) wf.a_2.d.a().invoke(anko.l(anko.g(rootLayout), 0));
        j0_2 contentLayout = (j0_2) content;
        Context toolbarContext = anko.l(anko.g(contentLayout), 0);
        Toolbar toolbar = new Toolbar(toolbarContext);
        anko.c(contentLayout, toolbar);
        // The toolbar must become the action bar here, because every later getSupportActionBar
        // call configures this toolbar.
        setSupportActionBar(toolbar);
        r_2.a(contentLayout, new BackgroundDrawable(0, 1, null));
        View listViewView = (View) wf.b_2.X.e().invoke(anko.l(anko.g(contentLayout), 0));
        ListView listView = (ListView) listViewView;
        listView.setDivider(null);
        Context context = listView.getContext();
        k_2.c(context, "context");
        // The divider drawable was removed but a height of 16 is kept, so rows are separated by 16
        // units of empty space.
        listView.setDividerHeight(s_2.a(context, 16));
        // A separator view as header and another as footer (a view can stand in a list once),
        // giving 8 units of space at each end.
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        View separator = new View(this);
        Context context2 = separator.getContext();
        k_2.c(context2, "context");
        separator.setMinimumHeight(s_2.a(context2, 8));
        listView.addHeaderView(separator);
        View footer = new View(this);
        footer.setMinimumHeight(s_2.a(context2, 8));
        listView.addFooterView(footer);
        // The adapter is set here, before startListening and subscribe at the end of onCreate, so
        // early callbacks find it.
        listView.setAdapter(adapter = new MembersAdapter(this));
        // The list joins the content layout only after its adapter, header and footer are set.
        anko.c(contentLayout, listViewView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(q_2.a(), q_2.a());
        Context context3 = contentLayout.getContext();
        k_2.c(context3, "context");
        q_2.c(layoutParams, s_2.a(context3, 16));
        listView.setLayoutParams(layoutParams);
        anko.c(rootLayout, content);
        content.setLayoutParams(new RelativeLayout.LayoutParams(q_2.a(), q_2.a()));
        anko.a(this, root);
        ActionBar supportActionBar = getSupportActionBar();
        // Each getSupportActionBar result goes through k_2.d before it is used.
        k_2.d(supportActionBar);
        supportActionBar.setDisplayShowHomeEnabled(true);
        ActionBar supportActionBar2 = getSupportActionBar();
        k_2.d(supportActionBar2);
        // setDisplayOptions with a single flag replaces the whole option set, so only the custom
        // view shows until setDisplayHomeAsUpEnabled adds the up arrow back.
        supportActionBar2.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The custom title sits centred in the action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Inflated without a parent. Its size and gravity come from lp when it is set as the
        // custom view.
        View customView = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
        ActionBar supportActionBar3 = getSupportActionBar();
        k_2.d(supportActionBar3);
        supportActionBar3.setCustomView(customView, lp);
        k_2.f(customView, "supportActionBarView");
        View titleView = customView.findViewById(R.id.action_bar_title);
        k_2.c(titleView, "findViewById(id)");
        ((TextView) titleView).setText(getResources().getString(R.string.family));
        ActionBar supportActionBar4 = getSupportActionBar();
        k_2.d(supportActionBar4);
        supportActionBar4.setDisplayHomeAsUpEnabled(true);
        ActionBar supportActionBar5 = getSupportActionBar();
        k_2.d(supportActionBar5);
        // Replaces the default up arrow with the app's own back icon.
        supportActionBar5.setHomeAsUpIndicator(AppUtils.getBackIcon(this));
        ActionBar supportActionBar6 = getSupportActionBar();
        k_2.d(supportActionBar6);
        supportActionBar6.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        startListening();
        // Subscribes with the current KGL and leaves the optional second argument unset. This
        // comes after startListening.
        FamilyListener.Companion.subscribe$default(FamilyListener.Companion, AppUtils.getKgl(this), null, 2, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the add_member item checked in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.add_member_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with startListening in onCreate.
        stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        k_2.g(item, "item");
        // Only add_member opens a dialog. Every other item, including the up arrow, acts as back.
        if (item.getItemId() == R.id.add_member) {
            showAddMemberDialog();
        } else {
            onBackPressed();
        }
        // Returns true for every item, so none falls through to the default handling.
        return true;
    }

    /**
     * This is the only place where active changes in this class.
     */
    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Always returns the same listener object, so removing it from a reference detaches that one
     * instance.
     */
    @Override
    public i_2 getListener() {
        return this.dataListener;
    }

    /**
     * Left to the interface's default.
     */
    @Override
    public void onMemberUpdated(FamilyPrefs familyPrefs) {
        FamilyListener.DefaultImpls.onMemberUpdated(this, familyPrefs);
    }

    @Override
    public void onMemberDeleted(String id) {
        k_2.g(id, "id");
        MembersAdapter listAdapter = this.adapter;
        ArrayAdapter arrayAdapter = null;
        if (listAdapter == null) {
            k_2.t("adapter");
            listAdapter = null;
        }
        // Same full rebuild as onMemberAdded. The id is only logged.
        listAdapter.clear();
        MembersAdapter listAdapter2 = this.adapter;
        if (listAdapter2 == null) {
            k_2.t("adapter");
            listAdapter2 = null;
        }
        Collection<FamilyPrefs> values = AppUtils.getKgl(this).getFamily().getMembers().values();
        k_2.f(values, "kgl.family.members.values");
        listAdapter2.addAll(h_2.H(values));
        MembersAdapter listAdapter3 = this.adapter;
        if (listAdapter3 == null) {
            k_2.t("adapter");
        } else {
            arrayAdapter = listAdapter3;
        }
        arrayAdapter.notifyDataSetChanged();
        // The id is used only in this log line. The list was rebuilt from the map above.
        Log.wtf("Deleted member", id);
    }
}
