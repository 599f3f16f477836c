/*
 * Keeps a list adapter in step with the family's "web" node in Firebase Realtime Database and
 * draws each DeviceSession as a card. The init block registers a child listener whose callbacks
 * add, replace or remove entries by snapshot key and then refresh the list on the main thread.
 * getView builds a card once per recycled view and rebinds its name, icon, info text and a delete
 * button whose database removal comes back through onChildRemoved. stopListening must be called
 * when the adapter is discarded, or the listener stays registered and keeps changing the list.
 */
package app.family

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.geoloc.R
import app.family.sync.DatabaseSelector
import app.support.getKglFromContext

import android.os.Handler
import android.os.Looper

import org.jetbrains.anko.sdk27.listeners.onClick

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.margin
import org.jetbrains.anko.opaque
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.withAlpha

import com.google.firebase.database.DataSnapshot

import com.norleren.gl.Containers.DeviceSession

import org.jetbrains.anko.cardview.v7.cardView


import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseError

/**
 * View id set in code on the info text view so that recycled rows can find it again; it must
 * differ from the other ids inside a row.
 */
private const val CLIENT_INFO_ID = 21827

internal class ClientAdapter(ctx: Context, clients: ArrayList<DeviceSession> = arrayListOf()) : ArrayAdapter<DeviceSession>(ctx, 0, clients) {

    /**
     * This is the same list the ArrayAdapter is built on, so add, insert and remove below change
     * it, and index lookups through it match adapter positions.
     */
    val clients = clients
        get() {
            return field
        }

    /** The family's "web" node and the listener on it, which [stopListening] removes. */
    private val web = DatabaseSelector.getReference2().child("families").child(context.getKglFromContext().familyKey).child("web")
    private val listener: ChildEventListener

    init {
        // addChildEventListener returns the listener it was given, and that object is kept so
        // stopListening can remove it; the listener first reports every existing child through
        // onChildAdded.
        listener = web
                .addChildEventListener(object : ChildEventListener {
                    override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {
                        // id comes from the snapshot key, which every later lookup compares
                        // against; the !! throws if the child cannot be read as a DeviceSession.
                        val client = snapshot.getValue(DeviceSession::class.java)!!
                        client.id = snapshot.key!!

                        // Linear search by key. With ids [a, b, c] and a change to b, index stops
                        // at 1; an unknown key runs index up to size and takes the append branch.
                        var index = 0
                        while (index < this@ClientAdapter.clients.size) {
                            if (this@ClientAdapter.clients.get(index).id == snapshot.key) break
                            index++
                        }
                        if (index == this@ClientAdapter.clients.size) {
                            add(client)
                        } else {
                            // Removing and then inserting at the same index replaces the entry in
                            // place, so b is dropped and the new b goes back to index 1.
                            remove(this@ClientAdapter.clients.get(index))
                            insert(client, index)
                        }
                        // notifyDataSetChanged has to run on the UI thread, so a call from any
                        // other thread is posted to the main looper.
                        if (Looper.myLooper() == Looper.getMainLooper()) notifyDataSetChanged()
                        else Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                    }

                    override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                        val client = snapshot.getValue(DeviceSession::class.java)!!
                        client.id = snapshot.key!!
                        // Appends without a duplicate check, so row order follows the order in
                        // which children arrive; moves are ignored below.
                        add(client)
                        if (Looper.myLooper() == Looper.getMainLooper()) notifyDataSetChanged()
                        else Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {
                    }

                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        var index = 0
                        while (index < this@ClientAdapter.clients.size) {
                            if (this@ClientAdapter.clients.get(index).id == snapshot.key) break
                            index++
                        }
                        // A key that is not in the list causes no change and no refresh.
                        if (index < this@ClientAdapter.clients.size) {
                            remove(this@ClientAdapter.clients.get(index))
                            if (Looper.myLooper() == Looper.getMainLooper()) notifyDataSetChanged()
                            else Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                    }
                })
    }

    /**
     * Detaches the listener from the same reference it was added to; ClientListFragment calls this
     * in onDestroyView.
     */
    fun stopListening() = web.removeEventListener(listener)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data = clients.get(position)

        val corners = context.dip(16).toFloat()
        val backgroundColor = ContextCompat.getColor(context, R.color.colorDisabled)

        val view: View

        // The card tree is built only when there is no view to recycle. The binding below runs in
        // both cases and finds children by id, so every id it uses must be set here.
        if (convertView == null) {
            val parentContext = parent.context
            view = parentContext.frameLayout {
                cardView {
                    verticalLayout {
                        relativeLayout {
                            imageView {
                                id = R.id.client_icon
                            }.lparams(dip(64), dip(64)) {
                                margin = dip(8)
                                addRule(RelativeLayout.CENTER_VERTICAL)
                            }

                            textView {
                                id = R.id.name
                                textSize = 18f
                            }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                                addRule(RelativeLayout.RIGHT_OF, R.id.client_icon)
                                addRule(RelativeLayout.CENTER_VERTICAL)
                            }

                            textView {
                                id = R.id.delete_all
                                textResource = R.string.button_delete_member
                                textColor = Color.WHITE
                                // cornerRadii holds x and y radii for top-left, top-right,
                                // bottom-right and bottom-left in that order, so indices 2 and 3
                                // are the top-right pair and take the card's dip(16) radius.
                                backgroundDrawable = GradientDrawable().apply {
                                    // Only the top-right corner is rounded
                                    cornerRadii = FloatArray(8) { if (it != 2 && it != 3) 0f else corners }
                                    setColor(0xd32f2f.opaque)
                                }
                                gravity = Gravity.CENTER
                            }.lparams(dip(72), dip(72)) {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                            }
                        }

                        verticalLayout {
                            textView {
                                id = CLIENT_INFO_ID
                            }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                                margin = dip(16)
                            }
                        }
                    }
                    radius = corners
                    cardElevation = dip(8).toFloat()
                    setCardBackgroundColor(backgroundColor.withAlpha(221))
                }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                    rightMargin = dip(16)
                }
            }
        } else view = convertView

        view.findViewById<TextView>(R.id.name).text = data.name
        view.findViewById<ImageView>(R.id.client_icon).imageResource = data.getDeviceIcon()

        val body = view.findViewById<TextView>(CLIENT_INFO_ID)
        val ip = data.ip
        val time = data.formattedTime(context)
        body.text = "IP: $ip\nLast active $time"

        // The listener is set again on every bind so it captures this row's data. It deletes the
        // entry at the top-level web node and at the family's web node; the second removal comes
        // back through onChildRemoved and drops the row.
        view.findViewById<View>(R.id.delete_all).onClick {
            DatabaseSelector.getReference2().run {
                child("web").child(data.id).removeValue()
                child("families").child(context.getKglFromContext().familyKey).child("web").child(data.id).removeValue()
            }
        }
        return view
    }
}
