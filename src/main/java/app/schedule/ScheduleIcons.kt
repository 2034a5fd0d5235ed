/*
 * Maps a schedule's kind to the drawable resource id of its icon.
 */
package app.schedule

import app.inventory2.Inventory
import com.slv.smarthome.R

/**
 * The icon of a schedule's kind: a date or a time of day, an interval, or a sunrise/sunset event.
 */
object ScheduleIcons {

    @JvmStatic
    fun iconFor(schedule: Inventory.Schedule): Int {
        // Every kind other than Interval or Event, such as the date and time kinds, gets ic_time.
        return when (schedule.kind) {
            Inventory.Schedule.ScheduleKind.Interval -> R.drawable.ic_schedules
            // Only an explicit Sunset gets ic_sunset; any other sun event, null included, falls
            // through to ic_sunrise.
            Inventory.Schedule.ScheduleKind.Event ->
                if (schedule.sunEvent == Inventory.Schedule.SunEvent.Sunset) R.drawable.ic_sunset else R.drawable.ic_sunrise
            else -> R.drawable.ic_time
        }
    }
}
