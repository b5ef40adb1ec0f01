/*
 * Hosts a toolbar, a tab strip and a swipeable pager of nine debug pages. TabLayoutMediator links
 * the pager to the tabs, so each tab's label and its page come from the same position in one list.
 * The collector property reads DebugPanel.dataCollector on every access rather than caching it, so
 * it is null whenever that value is null. The adapter builds pages from fragment classes, not from
 * existing instances.
 */
package com.example.offerwall.debug.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.example.offerwall.debug.DebugDataCollector
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Debug Panel Activity with 9 tabs
 * 
 * Tabs:
 * 1. Identifiers
 * 2. Config
 * 3. Providers
 * 4. Dependencies
 * 5. Antifraud
 * 6. Experiments
 * 7. Properties
 * 8. Cache
 * 9. Events
 * 
 * The Activity reads its [DebugDataCollector] from the module-level [DebugPanel] singleton.
 */
class DebugPanelActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout

    /** Collector provided by [DebugPanel]. */
    val collector: DebugDataCollector?
        get() = DebugPanel.dataCollector
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_panel)

        // Setup toolbar
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The back arrow ends the activity directly instead of relying on a parent activity for up
        // navigation.
        toolbar.setNavigationOnClickListener { finish() }

        // Setup ViewPager2 with TabLayout
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)

        val adapter = DebugPagerAdapter(this)
        viewPager.adapter = adapter

        // attach() needs the pager's adapter to be set already, which is why the adapter is
        // assigned first; the callback reads titles from that same adapter by position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = adapter.getPageTitle(position)
        }.attach()
    }
    
    private class DebugPagerAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
        /**
         * The order here fixes both tab order and page position, so adding an entry adds a tab and
         * a page together.
         */
        private val tabs = listOf(
            TabInfo("Identifiers", IdentifiersFragment::class.java),
            TabInfo("Config", ConfigFragment::class.java),
            TabInfo("Providers", ProvidersFragment::class.java),
            TabInfo("Dependencies", DependenciesFragment::class.java),
            TabInfo("Antifraud", AntifraudFragment::class.java),
            TabInfo("Experiments", ExperimentsFragment::class.java),
            TabInfo("Properties", CustomPropertiesFragment::class.java),
            TabInfo("Cache", CacheFragment::class.java),
            TabInfo("Events", EventsFragment::class.java),
        )
        
        override fun getItemCount(): Int = tabs.size
        
        override fun createFragment(position: Int): Fragment {
            // Reflection calls each class's no-argument constructor, so every fragment listed must
            // have one; a fresh instance is made whenever the adapter needs that position.
            return tabs[position].fragmentClass.newInstance()
        }
        
        fun getPageTitle(position: Int): String {
            return tabs[position].title
        }
        
        private data class TabInfo(
            val title: String,
            val fragmentClass: Class<out Fragment>
        )
    }
}
