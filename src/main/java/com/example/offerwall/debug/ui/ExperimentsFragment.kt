/*
 * Shows the experiment assignments held by the debug data collector and lets a tester force or
 * clear a group for each experiment. refreshData reads assignments and overrides from DebugPanel's
 * collector. It fills a card for the first active experiment and rebuilds the list adapter, and it
 * runs after view creation, on every resume, and on each local broadcast of the data-updated
 * action received while the fragment is started. The card's radio group and A/B toggle write
 * overrides through setExperimentOverride. List rows do the same through a Force Group dialog or a
 * Clear Override button. Before each refresh sets checked state in code, the control listeners are
 * detached, and they are stored so the next pass can remove them.
 */
package com.example.offerwall.debug.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.example.offerwall.debug.DebugDataCollector
import com.example.offerwall.debug.DebugPanel
import com.example.offerwall.debug.R
import com.example.offerwallsdk.OfferwallSdk
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

/**
 * Debug fragment for viewing experiment assignments and A/B test status
 */
class ExperimentsFragment : Fragment() {

    /**
     * Bound once in onViewCreated; reading any of these before then throws
     * UninitializedPropertyAccessException, which is why refreshData must not run earlier.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyState: TextView
    private lateinit var abTestCard: View
    private lateinit var abTestHeader: TextView
    private lateinit var abTestName: TextView
    private lateinit var abTestGroup: TextView
    private lateinit var abTestId: TextView
    private lateinit var assignmentModeGroup: RadioGroup
    private lateinit var backendAssignmentOption: RadioButton
    private lateinit var manualAssignmentOption: RadioButton
    private lateinit var manualGroupContainer: View
    private lateinit var manualGroupToggle: MaterialButtonToggleGroup
    private lateinit var manualGroupButtonA: MaterialButton
    private lateinit var manualGroupButtonB: MaterialButton
    /**
     * Kept so the next updateAssignmentControls or resetAssignmentControls can remove the exact
     * instance it registered earlier.
     */
    private var assignmentModeListener: RadioGroup.OnCheckedChangeListener? = null
    /**
     * The toggle group keeps a list of listeners rather than a single one, so without this
     * reference every refresh would add another live listener.
     */
    private var manualToggleListener: MaterialButtonToggleGroup.OnButtonCheckedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_experiments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        emptyState = view.findViewById(R.id.emptyState)
        abTestCard = view.findViewById(R.id.abTestCard)
        abTestHeader = view.findViewById(R.id.abTestHeader)
        abTestName = view.findViewById(R.id.abTestName)
        abTestGroup = view.findViewById(R.id.abTestGroup)
        abTestId = view.findViewById(R.id.abTestId)
        assignmentModeGroup = view.findViewById(R.id.assignmentModeGroup)
        backendAssignmentOption = view.findViewById(R.id.backendAssignmentOption)
        manualAssignmentOption = view.findViewById(R.id.manualAssignmentOption)
        manualGroupContainer = view.findViewById(R.id.manualGroupContainer)
        manualGroupToggle = view.findViewById(R.id.manualGroupToggle)
        manualGroupButtonA = view.findViewById(R.id.manualGroupButtonA)
        manualGroupButtonB = view.findViewById(R.id.manualGroupButtonB)

        // The first fill happens here; onResume fills it again right after, so the screen is
        // populated twice on first display.
        refreshData()
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so broadcasts arriving while the fragment is
        // stopped are missed; onResume's refresh covers that gap.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            dataReceiver,
            IntentFilter("com.example.offerwall.debug.DATA_UPDATED")
        )
    }

    override fun onStop() {
        // Unregistered before super.onStop so the receiver cannot call refreshData once the
        // fragment is stopping.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(dataReceiver)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so overrides changed elsewhere while the fragment was paused are
        // shown.
        refreshData()
    }

    private fun refreshData() {
        val dataCollector = DebugPanel.getDataCollector()
        // A missing collector is treated like no data: the list becomes empty and the empty state
        // is shown.
        val experiments = dataCollector?.getExperimentAssignments() ?: emptyList()
        val overrides = dataCollector?.getExperimentOverrides() ?: emptyMap<String, String>()

        // Update A/B Test card with first active experiment
        val activeExperiment = experiments.firstOrNull { it.isActive }
        // Only the first active experiment in list order reaches the card; other active ones
        // appear only in the list below.
        if (activeExperiment != null) {
            // The ID falls back from experiment_id to id to "N/A". For a payload holding only id =
            // 42, this yields "ID: 42".
            val experimentId = activeExperiment.rawPayload["experiment_id"]?.toString()
                ?: activeExperiment.rawPayload["id"]?.toString()
                ?: "N/A"
            abTestName.text = activeExperiment.name
            // updateAssignmentControls replaces this text at once with the uppercased backend
            // group plus any override line.
            abTestGroup.text = "Grupo backend: ${activeExperiment.group ?: "N/A"}"
            abTestId.text = "ID: $experimentId"
            abTestCard.visibility = View.VISIBLE

            // Overrides are keyed by experiment name. The header reports Manual whenever any
            // override exists, even one such as "control" that matches neither toggle button.
            val overrideGroup = overrides[activeExperiment.name]
            abTestHeader.text = if (overrideGroup != null) {
                "🔬 ACTIVE A/B TEST (Manual)"
            } else {
                "🔬 ACTIVE A/B TEST (Backend)"
            }
            // Passes the raw override so the control state, the toggle selection and the
            // changed-selection test all derive from the same value.
            updateAssignmentControls(activeExperiment.name, activeExperiment.group, overrideGroup)
        } else {
            abTestCard.visibility = View.GONE
            // With no active experiment the card is hidden, and its listeners are dropped so its
            // controls cannot write overrides.
            resetAssignmentControls()
        }

        // Update list of all experiments
        if (experiments.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyState.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyState.visibility = View.GONE
            // A new adapter is built on every refresh, so each row is rebound and rereads the
            // current overrides.
            recyclerView.adapter = ExperimentAdapter(experiments)
        }
    }

    private fun updateAssignmentControls(
        experimentName: String,
        backendGroup: String?,
        currentOverride: String?
    ) {
        val context = requireContext()
        // Uppercasing makes stored values like "b" match the B button. An override of "control"
        // becomes "CONTROL" and selects no button.
        val normalizedGroup = backendGroup?.uppercase()
        val overrideUpper = currentOverride?.uppercase()

        abTestGroup.text = if (overrideUpper != null) {
            val backendLabel = normalizedGroup ?: "N/A"
            "Grupo backend: $backendLabel\nOverride manual: $overrideUpper"
        } else {
            "Grupo backend: ${normalizedGroup ?: "N/A"}"
        }

        // The listener is detached before isChecked is set below, so setting the mode in code does
        // not call applyBackendAssignment and show a toast.
        assignmentModeGroup.setOnCheckedChangeListener(null)
        assignmentModeListener?.let { assignmentModeGroup.setOnCheckedChangeListener(null) }

        val isManual = overrideUpper != null
        backendAssignmentOption.isChecked = !isManual
        manualAssignmentOption.isChecked = isManual
        manualGroupContainer.visibility = if (isManual) View.VISIBLE else View.GONE

        // The old toggle listener is removed before clearChecked and check, so restoring the
        // selection in code does not call applyManualOverride.
        manualToggleListener?.let { manualGroupToggle.removeOnButtonCheckedListener(it) }
        manualGroupToggle.clearChecked()
        // Only A and B map to buttons. Any other override leaves manual mode selected with no
        // button checked.
        val selectedButtonId = when (overrideUpper) {
            "A" -> manualGroupButtonA.id
            "B" -> manualGroupButtonB.id
            else -> View.NO_ID
        }
        if (selectedButtonId != View.NO_ID) {
            manualGroupToggle.check(selectedButtonId)
        }

        // This listener only acts on check events for A or B. Uncheck events and unknown button
        // IDs return without writing anything.
        val newToggleListener = MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@OnButtonCheckedListener
            val targetGroup = when (checkedId) {
                manualGroupButtonA.id -> "A"
                manualGroupButtonB.id -> "B"
                else -> null
            } ?: return@OnButtonCheckedListener
            // Compares with the override captured when this listener was built. For example, if
            // the stored override is "A" and B is tapped, changed is true and the next-launch
            // message is shown.
            val isNewSelection = targetGroup != overrideUpper
            applyManualOverride(experimentName, targetGroup, isNewSelection)
        }
        manualToggleListener = newToggleListener
        manualGroupToggle.addOnButtonCheckedListener(newToggleListener)

        val newListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.backendAssignmentOption -> {
                    manualGroupContainer.visibility = View.GONE
                    manualGroupToggle.clearChecked()
                    // Passes whether an override existed at the last refresh, which picks the
                    // longer toast text.
                    applyBackendAssignment(experimentName, overrideUpper != null)
                }
                R.id.manualAssignmentOption -> {
                    manualGroupContainer.visibility = View.VISIBLE
                    // Choosing manual mode stores nothing by itself; an override is written only
                    // when the A or B button is then checked.
                    if (manualGroupToggle.checkedButtonId == View.NO_ID) {
                        Toast.makeText(context, "Elegí un grupo para forzar (A o B).", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        assignmentModeListener = newListener
        // Attached last, after every checked state has been set, so only user taps reach it.
        assignmentModeGroup.setOnCheckedChangeListener(newListener)
    }

    private fun resetAssignmentControls() {
        // This mirrors updateAssignmentControls but sets both listener fields to null, leaving the
        // hidden card's controls inert.
        assignmentModeGroup.setOnCheckedChangeListener(null)
        backendAssignmentOption.isChecked = true
        manualAssignmentOption.isChecked = false
        manualGroupContainer.visibility = View.GONE
        manualToggleListener?.let { manualGroupToggle.removeOnButtonCheckedListener(it) }
        manualToggleListener = null
        manualGroupToggle.clearChecked()
        assignmentModeListener = null
    }

    private fun applyBackendAssignment(experimentName: String, hadOverride: Boolean) {
        val dataCollector = DebugPanel.getDataCollector()
        // Passes null as the group for this experiment name, so the backend assignment is used.
        dataCollector?.setExperimentOverride(experimentName, null)

        // The longer message says the change applies on the next app launch, and it is shown only
        // when an override existed before.
        val message = if (hadOverride) {
            "Se usará la asignación del backend. El cambio aplicará la próxima vez que abras la app."
        } else {
            "Se usará la asignación del backend."
        }
        Toast.makeText(
            requireContext(),
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    private fun applyManualOverride(experimentName: String, group: String, changed: Boolean) {
        val dataCollector = DebugPanel.getDataCollector()
        // Stores the uppercase group, A or B, as given by the toggle listener.
        dataCollector?.setExperimentOverride(experimentName, group)

        // When changed is false the same group was tapped again; the value is rewritten anyway and
        // the toast only confirms it.
        val message = if (changed) {
            "Override manual → Grupo $group. El cambio aplicará la próxima vez que abras la app."
        } else {
            "Ya estás forzando el grupo $group."
        }
        Toast.makeText(
            requireContext(),
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Created with the fragment instance, so it already exists when onStart registers it. Views
     * are bound by then, since onViewCreated runs before onStart.
     */
    private val dataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }

    /**
     * RecyclerView adapter for experiment list
     */
    private class ExperimentAdapter(
        private val experiments: List<OfferwallSdk.ExperimentAssignment>
    ) : RecyclerView.Adapter<ExperimentViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExperimentViewHolder {
            // attachToRoot is false because RecyclerView adds the item view itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_experiment, parent, false)
            return ExperimentViewHolder(view)
        }

        override fun onBindViewHolder(holder: ExperimentViewHolder, position: Int) {
            holder.bind(experiments[position])
        }

        override fun getItemCount() = experiments.size
    }

    /**
     * Experiment item view holder
     */
    private class ExperimentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused across binds as rows are recycled.
         */
        private val experimentName: TextView = itemView.findViewById(R.id.experimentName)
        private val statusBadge: TextView = itemView.findViewById(R.id.statusBadge)
        private val groupName: TextView = itemView.findViewById(R.id.groupName)
        private val experimentDetails: TextView = itemView.findViewById(R.id.experimentDetails)
        private val overrideStatus: TextView = itemView.findViewById(R.id.overrideStatus)
        private val forceGroupButton: Button = itemView.findViewById(R.id.forceGroupButton)

        fun bind(experiment: OfferwallSdk.ExperimentAssignment) {
            experimentName.text = experiment.name

            // Both branches set the text and make it visible, because a recycled holder must not
            // keep a previous row's group text.
            if (experiment.group != null) {
                groupName.text = "Group: ${experiment.group}"
                groupName.visibility = View.VISIBLE
            } else {
                groupName.text = "Group: Not assigned"
                groupName.visibility = View.VISIBLE
            }

            // Status badge - based on whether experiment is active
            if (experiment.isActive) {
                statusBadge.text = "ACTIVE"
                statusBadge.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.ellavex_ok)
                )
            } else {
                statusBadge.text = "INACTIVE"
                statusBadge.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.ellavex_info)
                )
            }

            // Experiment ID (if available in rawPayload)
            val experimentId = experiment.rawPayload["experiment_id"] ?: experiment.rawPayload["id"]
            // Uses the payload value as it is, without the "N/A" fallback the card applies; the
            // line is hidden when neither key exists.
            if (experimentId != null) {
                experimentDetails.text = "ID: $experimentId"
                experimentDetails.visibility = View.VISIBLE
            } else {
                // The line is hidden explicitly because a recycled holder may still show an ID
                // from an earlier row.
                experimentDetails.visibility = View.GONE
            }

            // Show override status
            val dataCollector = DebugPanel.getDataCollector()
            // Overrides are reread on every bind, so a row shows the overrides as they were when
            // the adapter last bound it.
            val overrides = dataCollector?.getExperimentOverrides() ?: emptyMap()
            val currentOverride = overrides[experiment.name]

            // An override takes precedence over the active or inactive badge set above, turning
            // the badge into MANUAL with the accent color.
            if (currentOverride != null) {
                overrideStatus.text = "Override: $currentOverride"
                overrideStatus.visibility = View.VISIBLE
                forceGroupButton.text = "Clear Override"
                statusBadge.text = "MANUAL"
                statusBadge.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.ellavex_accent)
                )
            } else {
                overrideStatus.visibility = View.GONE
                forceGroupButton.text = "Force Group"
                // Update badge back to active/inactive
                if (experiment.isActive) {
                    statusBadge.text = "ACTIVE"
                    statusBadge.setBackgroundColor(
                        ContextCompat.getColor(itemView.context, R.color.ellavex_ok)
                    )
                } else {
                    statusBadge.text = "INACTIVE"
                    statusBadge.setBackgroundColor(
                        ContextCompat.getColor(itemView.context, R.color.ellavex_info)
                    )
                }
            }

            // Setup Force Group / Clear Override button
            forceGroupButton.setOnClickListener {
                // Uses the override captured at bind time. The button keeps this behavior until
                // the row is bound again by a later refreshData.
                if (currentOverride != null) {
                    // Clear existing override
                    val dataCollector = DebugPanel.getDataCollector()
                    // Passes null as the group; the row's label and badge stay as they are until
                    // the list is rebuilt.
                    dataCollector?.setExperimentOverride(experiment.name, null)
                    Toast.makeText(
                        itemView.context,
                        "Override cleared for ${experiment.name}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Show dialog to enter custom group
                    showForceGroupDialog(experiment.name)
                }
            }
        }

        /**
         * Unlike the card's toggle, this accepts any group name and stores it trimmed but not
         * uppercased.
         */
        private fun showForceGroupDialog(experimentName: String) {
            val context = itemView.context
            val editText = EditText(context)
            editText.hint = "Enter group name (e.g., A, B, control)"

            AlertDialog.Builder(context)
                .setTitle("Force Experiment Group")
                .setMessage("Enter the group to force for '$experimentName':")
                .setView(editText)
                .setPositiveButton("Apply") { _, _ ->
                    val customGroup = editText.text.toString().trim()
                    // Blank or whitespace-only input is ignored silently and the dialog just
                    // closes.
                    if (customGroup.isNotEmpty()) {
                        val dataCollector = DebugPanel.getDataCollector()
                        dataCollector?.setExperimentOverride(experimentName, customGroup)
                        Toast.makeText(
                            context,
                            "Override set: $experimentName → $customGroup\nFetch config again to apply.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }
}
