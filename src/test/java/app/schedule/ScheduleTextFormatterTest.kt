/*
 * Checks that the next-trigger text for a daily schedule allowed on one weekday only names that
 * day's occurrence, here tomorrow at noon, in the formatter's "(day, time)" form. It builds the
 * expected string from the same app resources and locale that the formatter gets through
 * ServiceLocator.resources.
 */
package app.schedule

import app.device2.ServiceLocator
import com.slv.smarthome.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar

/** The schedule list's next-trigger text of a day-time schedule skips the days it may not run on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScheduleTextFormatterTest {
    @Test
    fun nextTriggerFallsOnTheOnlyAllowedWeekday() {
        val context = RuntimeEnvironment.getApplication()
        // As ServiceLocator.init does before it builds the formatter.
        ServiceLocator.resources = context.resources
        val formatter = ScheduleTextFormatter(context)

        // Daily at 12:00, allowed only on tomorrow's weekday (bit 1 = Sunday … 64 = Saturday).
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_YEAR, 1)
        tomorrow.set(Calendar.HOUR_OF_DAY, 12)
        tomorrow.set(Calendar.MINUTE, 0)
        tomorrow.set(Calendar.SECOND, 0)
        tomorrow.set(Calendar.MILLISECOND, 0)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so shifting 1 by the day minus one
        // sets one bit. A Tuesday, 3, gives 1 shl 2 = 4.
        val weekdays = (1 shl (tomorrow.get(Calendar.DAY_OF_WEEK) - 1)).toByte()

        // 12 * 3600 = 43200 seconds after midnight, the noon that tomorrow was set to.
        val text = formatter.formatNextOccurrence(12 * 3600, weekdays, null, null, null, null)

        // The expected time uses the short style of the app's first configured locale, so the test
        // holds under any default locale.
        val time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, context.resources.configuration.locales[0])
            .format(tomorrow.time)
        assertEquals("(" + context.getString(R.string.time_formatter_tomorrow) + ", " + time + ")", text)
    }
}
