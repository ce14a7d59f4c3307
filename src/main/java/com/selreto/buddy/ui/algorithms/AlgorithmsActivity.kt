/*
 * Shows the algorithms screen: onCreate inflates the layout, wires up the toolbar and the list,
 * then sets the action bar title. The list uses a grouped adapter that receives two sections,
 * built-in algorithms and custom algorithms. generateList turns each section's algorithms into
 * display rows. The companion's newInstance only builds the launch Intent, and starting it is up
 * to the caller.
 */
package com.selreto.buddy.ui.algorithms

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ActivityAlgorithmsBinding
import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.algorithms.BuiltInAlgorithms
import com.selreto.buddy.datasets.algorithms.getAlgorithmsSortedList
import com.selreto.buddy.ui.BuddyAppCompatNavMenuActivity
import com.selreto.buddy.ui.algorithms.AlgorithmsAdapter.AlgorithmItem
import androidx.recyclerview.widget.LinearLayoutManager

class AlgorithmsActivity : BuddyAppCompatNavMenuActivity() {

    private lateinit var binding: ActivityAlgorithmsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAlgorithmsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // initViews must run before the action bar block below because it calls
        // setSupportActionBar; until then supportActionBar is null and the back arrow and title
        // would be skipped.
        initViews()
        initListeners()

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.title_activity_algorithms)
        }
    }

    private fun initViews() {
        setSupportActionBar(binding.toolbarAlgorithms)
        binding.recyclerViewAlgorithms.layoutManager = LinearLayoutManager(this)

        adapter = AlgorithmsAdapter()
        binding.recyclerViewAlgorithms.adapter = adapter
        // mutableMapOf keeps insertion order, so the built-in section appears above the custom
        // one.
        val sections = mutableMapOf<String, List<AlgorithmItem>>().apply {
            put(getString(R.string.alg_section_builtin), generateList(BuiltInAlgorithms.iterator()))
            put(getString(R.string.alg_section_custom), generateList(getAlgorithmsSortedList().iterator()))
        }
        adapter.submitSections(sections)
    }

    private fun initListeners() {
    }

    // Each algorithm yields a CBC entry, preceded by a GCM entry when GCM is enabled
    private fun generateList(algorithms:Iterator<Algorithm>) : MutableList<AlgorithmItem>{
        var algorithm: Algorithm
        var itemList:MutableList<AlgorithmItem> = mutableListOf()
        while (algorithms.hasNext()) {
            algorithm = algorithms.next()
            if (algorithm.includeGCM) {
               // Row names come from the algorithm's string form plus the mode, so an algorithm
               // with GCM enabled adds "<name> GCM" then "<name> CBC", and an empty iterator
               // returns an empty list.
               itemList.add(AlgorithmItem("$algorithm GCM", algorithm.getAuthentication(true)))
            }
            itemList.add(AlgorithmItem("$algorithm CBC",algorithm.getAuthentication(false)))
        }
        return itemList
    }

    private lateinit var adapter: AlgorithmsAdapter

    companion object {
        @JvmStatic
        fun newInstance(ctx: Context) = Intent(ctx, AlgorithmsActivity::class.java)
    }
}
