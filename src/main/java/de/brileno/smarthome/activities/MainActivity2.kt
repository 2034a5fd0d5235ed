/*
 * Binds the app bar to either a master or a detail navigation controller and routes Up presses to
 * the one that is currently bound. onCreate reads the isTablet resource, inflates activity_main
 * through data binding and finds the master controller in nav_host_fragment. It then builds the
 * master app bar configuration, installs the toolbar and calls setupNavigation(true), so the
 * master controller starts bound. detailNavController is a public lateinit, and on a tablet
 * setupNavigation(false) reads its graph, so it must be assigned before that call. Because
 * masterShown is private, only setupNavigation changes which controller onSupportNavigateUp uses.
 */
package de.brileno.smarthome.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.navigation.Navigation
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.databinding.AppBarToolbarBinding
import com.slv.smarthome.R

class MainActivity2 : AppCompatActivity() {

    /**
     * Public and true by default; onCreate overwrites it from the resource before the first
     * setupNavigation call.
     */
    var isTablet: Boolean = true
    private lateinit var masterAppBarConfiguration: AppBarConfiguration
    private lateinit var detailAppBarConfiguration: AppBarConfiguration
    private lateinit var masterNavController: NavController
    lateinit var detailNavController: NavController
    private var masterShown = false

    override fun onSupportNavigateUp(): Boolean {

        // Each branch first asks its own controller to go up and falls back to the activity's
        // default Up handling, returning false only when both decline.
        if (masterShown) {
            if (!NavigationUI.navigateUp(
                    masterNavController,
                    masterAppBarConfiguration
                )
            ) {
                if (!super.onSupportNavigateUp()) {
                    return false
                }
            }

        } else {
            if (!NavigationUI.navigateUp(
                    detailNavController,
                    detailAppBarConfiguration
                )
            ) {
                if (!super.onSupportNavigateUp())
                    return false
            }
        }
        return true
    }

    fun setupNavigation(forceMaster: Boolean) {
        if (forceMaster || !isTablet) {
            NavigationUI.setupActionBarWithNavController(
                this,
                masterNavController,
                masterAppBarConfiguration
            )
            masterShown = true
        } else {
            // Built afresh from the detail graph on each switch, with a fallback returning false
            // so an Up press at a top-level destination reaches super.onSupportNavigateUp.
            detailAppBarConfiguration =
                AppBarConfiguration.Builder(detailNavController.graph)
                    .setFallbackOnNavigateUpListener { false }
                    .build()
            NavigationUI.setupActionBarWithNavController(
                this,
                detailNavController,
                detailAppBarConfiguration
            )
            masterShown = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isTablet = applicationContext.resources.getBoolean(R.bool.isTablet)

        val binding = DataBindingUtil.setContentView<AppBarToolbarBinding>(
            this,
            R.layout.activity_main
        )

        masterNavController =
            Navigation.findNavController(this, R.id.nav_host_fragment)
        masterAppBarConfiguration =
            AppBarConfiguration.Builder(masterNavController.graph)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()

        setSupportActionBar(findViewById(R.id.navigation_activity_toolbar))

        setupNavigation(true)
    }

}
