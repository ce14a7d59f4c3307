/*
 * Displays a list of CSRItemViewModel entries in a RecyclerView, using a text-input row for the
 * String, ShortString and Email types and a spinner row for Country. getItemViewType maps each
 * item's type to a view-type constant, and onCreateViewHolder inflates the matching data-binding
 * layout for that constant. ViewHolder.bind then casts the binding back and sets the hint, enabled
 * state, input type, length limit and listeners. Text rows carry their value through the bound
 * view model. Spinner choices and focus changes go out through the optional AdapterListener, and
 * DiffUtil pairs old and new rows by Name.
 */
package com.selreto.buddy.ui.certificates

import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.selreto.buddy.R
import com.selreto.buddy.databinding.ListitemCsrCountryBinding
import com.selreto.buddy.databinding.ListitemCsrStringBinding
import com.selreto.buddy.pki.CountryCodes

/**
 * The listener may be null; every callback is invoked with a safe call, so a null listener simply
 * silences spinner and focus events.
 */
class CSRDNAdapter(private val adapterListener: AdapterListener?) :
        ListAdapter<CSRItemViewModel, CSRDNAdapter.ViewHolder>(CSRDNListDiffCallback()) {

    /**
     * onSpinnerChanged receives the item's Name and the chosen country's Code; onFocusChanged
     * carries no detail and fires whenever any text row gains or loses focus.
     */
    interface AdapterListener {
        fun onSpinnerChanged(name: String, value: String)
        fun onFocusChanged()
    }

    companion object {
        const val LIST_VIEW_TYPE_STRING = 0
        const val LIST_VIEW_TYPE_COUNTRY = 1
    }

    /**
     * The when is used as an expression with no else, so it must cover every enum value; adding a
     * type without a branch here fails to compile.
     */
    override fun getItemViewType(position: Int): Int {
        return when(getItem(position).Type) {
            CSRItemViewModel.CSRItemViewModelType.String -> LIST_VIEW_TYPE_STRING
            CSRItemViewModel.CSRItemViewModelType.ShortString -> LIST_VIEW_TYPE_STRING
            CSRItemViewModel.CSRItemViewModelType.Email -> LIST_VIEW_TYPE_STRING
            CSRItemViewModel.CSRItemViewModelType.Country -> LIST_VIEW_TYPE_COUNTRY
        }
    }

    class CSRDNListDiffCallback : DiffUtil.ItemCallback<CSRItemViewModel>() {
        /**
         * Rows count as the same entry when their Name matches, so two items sharing a Name would
         * be paired with each other by DiffUtil.
         */
        override fun areItemsTheSame(oldItem: CSRItemViewModel, newItem: CSRItemViewModel): Boolean {
            return oldItem.Name == newItem.Name
        }

        /**
         * Data-class equality compares only the six constructor properties, so a change to
         * itemValue alone does not count as a content change.
         */
        override fun areContentsTheSame(oldItem: CSRItemViewModel, newItem: CSRItemViewModel): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * The binding is stored as the base type; bind casts it by item.Type, which matches because
     * onCreateViewHolder chose the layout from the same type through getItemViewType.
     */
    class ViewHolder(val binding: ViewDataBinding, private val adapterListener: AdapterListener?)
        : RecyclerView.ViewHolder(binding.root) {

        internal fun bind(item: CSRItemViewModel) {
            // Appended to the label of required fields, e.g. DisplayName "Email" with Required
            // true shows "Email*".
            val requiredMark = "*"

            when(item.Type) {
                CSRItemViewModel.CSRItemViewModelType.String -> {
                    (binding as ListitemCsrStringBinding).let {
                        // Hands the item to the layout's binding variable so the row reads from
                        // this view model.
                        it.csrItemViewModel = item

                        it.textLayoutCsrString.hint =
                                item.DisplayName + if (item.Required) requiredMark else ""
                        it.textLayoutCsrString.isEnabled = item.Editable
                        // A recycled row may come from a ShortString or Email field, so the
                        // layout's plain text input, no limit (-1) and no filter are set again.
                        it.inputCsrString.inputType = InputType.TYPE_CLASS_TEXT
                        it.textLayoutCsrString.counterMaxLength = -1
                        it.inputCsrString.filters = arrayOf()
                        // Reassigned on every bind so a recycled view does not keep the listener
                        // of a previous row.
                        it.inputCsrString.onFocusChangeListener =
                                View.OnFocusChangeListener { _, _ -> adapterListener?.onFocusChanged() }
                    }
                }
                CSRItemViewModel.CSRItemViewModelType.ShortString -> {
                    (binding as ListitemCsrStringBinding).let {
                        it.csrItemViewModel = item
                        it.textLayoutCsrString.hint =
                                item.DisplayName + if (item.Required) requiredMark else ""
                        it.textLayoutCsrString.isEnabled = item.Editable
                        it.inputCsrString.inputType = InputType.TYPE_CLASS_TEXT
                        // Caps input at 10 characters: the filter stops typing past 10 and the
                        // counter shows the count against 10.
                        it.textLayoutCsrString.counterMaxLength= 10
                        it.inputCsrString.filters = arrayOf(InputFilter.LengthFilter(10))
                        it.inputCsrString.onFocusChangeListener =
                                View.OnFocusChangeListener { _, _ -> adapterListener?.onFocusChanged() }
                    }
                }
                CSRItemViewModel.CSRItemViewModelType.Email -> {
                    (binding as ListitemCsrStringBinding).let {
                        it.csrItemViewModel = item
                        it.textLayoutCsrString.hint =
                                item.DisplayName + if (item.Required) requiredMark else ""
                        it.textLayoutCsrString.isEnabled = item.Editable
                        // The flags are combined by bit-or into one inputType value that requests
                        // an email-address text field with autocomplete.
                        it.inputCsrString.inputType =
                                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        it.textLayoutCsrString.counterMaxLength = 255
                        it.inputCsrString.filters = arrayOf(InputFilter.LengthFilter(255))
                        it.inputCsrString.onFocusChangeListener =
                                View.OnFocusChangeListener { _, _ -> adapterListener?.onFocusChanged() }
                    }
                }
                CSRItemViewModel.CSRItemViewModelType.Country -> {
                    (binding as ListitemCsrCountryBinding).let { countryBinding ->
                        countryBinding.textCsrCountry.text =
                                item.DisplayName + if (item.Required) requiredMark else ""
                        countryBinding.inputCsrCountry.isEnabled = item.Editable

                        // The set is sorted by toString ignoring case, and entries whose names
                        // compare equal ignoring case collapse into one; it is rebuilt on every
                        // bind.
                        val countries = CountryCodes.getCountries()
                                .toSortedSet(compareBy(String.CASE_INSENSITIVE_ORDER) { it.toString() })
                        val inputCsrCountry = countryBinding.inputCsrCountry
                        // Gives -1 when no country's Code equals itemValue, e.g. when the current
                        // value is blank.
                        val selectedIndex = countries.indexOfFirst { it.Code == item.itemValue }

                        val listener = object : AdapterView.OnItemSelectedListener {
                                    override fun onItemSelected(
                                            parent: AdapterView<*>?,
                                            view: View?,
                                            position: Int,
                                            id: Long
                                    ) {
                                        // position indexes the adapter, which was filled from this
                                        // same set in its iteration order, so elementAt returns
                                        // the country shown at that row.
                                        adapterListener?.onSpinnerChanged(item.Name, countries.elementAt(position).Code)
                                    }

                                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                                }

                        // A fresh adapter per bind replaces any list a recycled spinner still
                        // held.
                        val adapter = ArrayAdapter<CountryCodes.Country>(inputCsrCountry.context,
                                android.R.layout.simple_spinner_item)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        inputCsrCountry.adapter = adapter
                        // With no countries the spinner stays empty and disabled, overriding the
                        // Editable setting applied above.
                        if (countries.isEmpty()) {
                            inputCsrCountry.isEnabled = false
                        } else {
                            adapter.addAll(countries)
                            // Fall back to the first country when the current value is not a known code
                            inputCsrCountry.setSelection(
                                    if (selectedIndex >= 0 && selectedIndex < countries.size) selectedIndex else 0)
                        }
                        inputCsrCountry.onItemSelectedListener = listener
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding: ViewDataBinding

        // viewType values come only from getItemViewType, so the else branch is reached only if a
        // constant returned there has no layout here.
        when (viewType) {
            LIST_VIEW_TYPE_STRING -> {
                val inflater = LayoutInflater.from(parent.context)
                binding = DataBindingUtil.inflate(inflater, R.layout.listitem_csr_string, parent, false)
            }
            LIST_VIEW_TYPE_COUNTRY -> {
                val inflater = LayoutInflater.from(parent.context)
                binding = DataBindingUtil.inflate(inflater, R.layout.listitem_csr_country, parent, false)
            }
            else -> throw ClassCastException("Unknown viewType $viewType")
        }

        return ViewHolder(binding, adapterListener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Copying into a new ArrayList gives ListAdapter a different list instance each time;
     * resubmitting the same instance would be ignored, so in-place edits would never be diffed. A
     * null list clears the rows.
     */
    override fun submitList(list: MutableList<CSRItemViewModel>?) {
        super.submitList(if (list != null) ArrayList(list) else null)
    }
}
