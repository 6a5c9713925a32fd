/*
 * Shows a dialog wrapping Material3's date range picker and, on confirm, reports the chosen start
 * and end days as yyyy-MM-dd strings before closing. The inner DateRangePicker call passes a state
 * argument, so it resolves to the Material3 overload rather than recursing into this function.
 */
package com.galvania.travel_log.ui.create_album

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateRangePicker(
    onDismiss: () -> Unit,
    onDateRangeSelected: (String, String) -> Unit,
) {
    // The remembered state keeps the selection across recompositions while the dialog is shown.
    val datePickerState = rememberDateRangePickerState()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onClick = remember(datePickerState, onDateRangeSelected, onDismiss) {
                {
                    // A range can be half-selected: the start can be set while the end is still
                    // null.
                    val startDateMillis = datePickerState.selectedStartDateMillis
                    val endDateMillis = datePickerState.selectedEndDateMillis

                    if (
                        startDateMillis != null &&
                        endDateMillis != null
                    ) {
                        // Formatting in UTC keeps the calendar day intact; in a UTC-5 default
                        // zone, a UTC midnight would print as the previous day.
                        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        // The picker reports selected dates as UTC midnight
                        formatter.timeZone = TimeZone.getTimeZone("UTC")
                        val startDate = formatter.format(Date(startDateMillis))
                        val endDate = formatter.format(Date(endDateMillis))

                        onDateRangeSelected(startDate, endDate)
                    }
                    // The dialog closes even when a bound is null, and then no range is reported.
                    onDismiss()
                }
            }
            Button(
                onClick = onClick,
                enabled = datePickerState.selectedStartDateMillis != null &&
                        datePickerState.selectedEndDateMillis != null
            ) { Text("확인") }
        },
        dismissButton = {
            Button(onClick = onDismiss) { Text("취소") }
        },
        title = { Text("날짜 범위 선택") },
        text = {
            DateRangePicker(
                state = datePickerState,
            )
        }
    )
}
