package com.garralix.support.presentation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavAction
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import app.geoloc.R
import com.garralix.support.presentation.chatScreen.SupChatFragment
import com.garralix.support.presentation.mainScreen.SupMainFragment

/**
 * The support chat screen: the list of the user's chats (SupMainFragment), and one chat
 * (SupChatFragment) opened from it with the "chatId" argument, or empty to start a new chat.
 */
class SupMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sup_main_activity)
        val host = supportFragmentManager.findFragmentById(R.id.sup_nav_host) as? NavHostFragment
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.sup_nav_host, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        val controller = host.navController
        // The graph is built here, as the resource compiler of this build has no navigation
        // resources.
        val fragments = controller.navigatorProvider.getNavigator(FragmentNavigator::class.java)
        val graph = NavGraph(controller.navigatorProvider.getNavigator(NavGraphNavigator::class.java))
        graph.id = R.id.sup_nav_graph
        val list = FragmentNavigator.Destination(fragments)
        list.id = R.id.sup_main_fragment
        list.className = SupMainFragment::class.java.name
        list.putAction(R.id.action_to_second_fragment, NavAction(R.id.sup_chat_fragment))
        val chat = FragmentNavigator.Destination(fragments)
        chat.id = R.id.sup_chat_fragment
        chat.className = SupChatFragment::class.java.name
        graph.addDestination(list)
        graph.addDestination(chat)
        graph.startDestination = list.id
        controller.graph = graph
    }
}
