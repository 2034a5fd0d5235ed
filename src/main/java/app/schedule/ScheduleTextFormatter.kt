package app.schedule

import android.content.Context
import android.os.Build
import app.device2.ServiceLocator
import com.slv.smarthome.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Класс для создания текстового описания расписания исходя из установленных параметров.
 */
class ScheduleTextFormatter(private val context: Context) {

    /**
     * Локаль вспомогательных методов.
     */
    private val locale: Locale =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // locales[0] is the primary locale. Before API 24, only the single deprecated field
            // exists.
            ServiceLocator.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            ServiceLocator.resources.configuration.locale
        }

    /**
     * Вычисление следующей даты и времени, когда ожидается очередное срабатывание.
     * @param startDate начало отсчета интервалов
     * @param currentdate момент для проверки
     * @param interval интервал в секундах
     * @param weekDays дни недели, в которые допустимо срабатывание
     * @param dateRange допустимое время в секундах от начала суток
     * @param endDate конец периода актуальности расписания
     */
    fun computeNextOccurrence(
        startDate: Calendar, currentdate: Calendar, interval: Int, weekDays: Int,
        dateRange: IntRange, endDate: Calendar
    ): Date {
        // Если дата расчета уже после прекращения существования расписания
        if (currentdate.after(endDate)) {
            // Past the end of the schedule, endDate itself is returned as the result.
            return endDate.time
        }
        // Число целых интервалов от начала отсчета до момента проверки, с округлением вверх
        var missedIntervals = (abs(currentdate.time.time - startDate.time.time) / (interval * 1000).toLong())
        // interval * 1000 is Int arithmetic, so interval must stay below 2,147,483 seconds.
        // interval 0 divides by zero, which is why formatScheduleSummary rejects it first.
        if (abs(currentdate.time.time - startDate.time.time) % (interval * 1000) > 0) {
            missedIntervals++
        }
        // Смещаем точку отчета на интервалы до момента
        currentdate.time = startDate.time
        currentdate.add(Calendar.SECOND, (missedIntervals * interval).toInt())
        // Если попали в рамки времени в пределах суток
        if (secondsSinceMidnight(currentdate.time) in dateRange) {
            return currentdate.time
        }

        // ситуация, когда мы вышли за рамки, но событие до начал еще не наступило
        if (secondsSinceMidnight(currentdate.time) < dateRange.first) {
            // The grid point fell before today's window. This jumps to the window start and
            // recomputes, which rounds up to the first grid point at or after it.
            currentdate.time = startOfDay(currentdate.time)
            currentdate.add(Calendar.SECOND, dateRange.first)
        } else {
            // дата уже прошла для сегодня. Переносим на следующий день
            currentdate.add(Calendar.HOUR, 24)
            currentdate.time = startOfDay(currentdate.time)
            currentdate.add(Calendar.SECOND, dateRange.first)

            // Смотрим дни недели
            advanceToNextAllowedDay(currentdate, weekDays)
        }
        // Повторяем сначала
        return computeNextOccurrence(
            startDate,
            currentdate,
            interval,
            weekDays,
            dateRange,
            endDate
        )
    }

    /**
     * Число дней между двумя датами.
     */
    fun daysBetween(day1: Calendar, day2: Calendar): Int {
        // These are clones because add() below changes the Calendar, and the callers' objects must
        // stay intact.
        var d1 = day1.clone() as Calendar
        var d2 = day2.clone() as Calendar
        var dayOfYear: Int
        var dayOfYear2: Int

        if (d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR)) {
            // Within one year this is the difference of day-of-year numbers, ignoring time of day.
            // Yesterday 23:00 and today 01:00 give 1.
            return abs(d1.get(Calendar.DAY_OF_YEAR) - d2.get(Calendar.DAY_OF_YEAR))
        } else {
            // Swap so that d1 is in the later year.
            if (d2.get(Calendar.YEAR) > d1.get(Calendar.YEAR)) {
                //swap them
                val temp = d1
                d1 = d2
                d2 = temp
            }

            dayOfYear = d1.get(Calendar.DAY_OF_YEAR)
            dayOfYear2 = d2.get(Calendar.DAY_OF_YEAR)

            var extraDays = 0

            while (d1.get(Calendar.YEAR) > d2.get(Calendar.YEAR)) {
                d1.add(Calendar.YEAR, -1)
                // getActualMaximum() important for leap years
                extraDays += d1.getActualMaximum(Calendar.DAY_OF_YEAR)
            }

            // Each step back adds the full length of the year stepped into. For example, day 2 of
            // the next year against day 364 of a 365-day year gives 365 − 364 + 2 = 3.
            return extraDays - dayOfYear2 + dayOfYear
        }
    }

    /**
     * Число дней до ближайшего разрешенного дня недели.
     * @param days битовая маска дней недели
     */
    fun countSkippedDays(date: Date, from: Calendar, days: Int): Int {
        var skipped = 0
        // days <= 0 gives 0 skipped days. The loop below ends only if days has at least one of the
        // bits 1..64 set.
        if (days > 0) {
            // The bit for a day is 1 shl (DAY_OF_WEEK - 1): Sunday 1, Monday 2, up to Saturday 64.
            var Day: Int = when (from.get(Calendar.DAY_OF_WEEK)) {
                Calendar.MONDAY -> 2
                Calendar.TUESDAY -> 4
                Calendar.WEDNESDAY -> 8
                Calendar.THURSDAY -> 16
                Calendar.FRIDAY -> 32
                Calendar.SATURDAY -> 64
                else -> 1
            }
            // If date is strictly after from, the day of from counts as already used and is
            // skipped. advanceToNextAllowedDay passes equal moments, so the current day stays
            // eligible there.
            if (date.after(from.time)) {
                Day = nextWeekdayBit(Day)
                skipped++
            }

            while ((days and Day) == 0) {
                Day = nextWeekdayBit(Day)
                skipped++
            }
        }
        return skipped
    }

    /**
     * Время назад от текущего момента или в будущем относительно текущего момента
     * в виде текста.
     * @param milliseconds момент времени
     * @param forTime если требуется показать время.
     */
    fun formatRelativeTime(milliseconds: Long, forTime: Boolean): String {
        val today = Calendar.getInstance()
        val time = Calendar.getInstance()
        time.time = Date(milliseconds)
        return formatRelativeDate(today, time, forTime)
    }

    /**
     * Дата в виде текста, которое задается относительно указанной базовой даты.
     */
    fun formatRelativeDate(baseDate: Calendar, time: Calendar, forTime: Boolean = false): String {
        val timeString = if (forTime) ", " +
                SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale)
                    .format(time.time) else ""
        // daysBetween is always non-negative, so this branch picks past or future wording.
        return if (time.time.before(baseDate.time)) {
            when (daysBetween(baseDate, time)) {
                0 -> context.resources.getString(R.string.time_formatter_today) + timeString
                1 -> context.resources.getString(R.string.time_formatter_yesterday) + timeString
                else -> SimpleDateFormat.getDateInstance(
                    SimpleDateFormat.MEDIUM,
                    locale
                ).format(time.time) + timeString
            }
        } else {
            when (daysBetween(baseDate, time)) {
                0 -> context.resources.getString(R.string.time_formatter_today) + timeString
                1 -> context.resources.getString(R.string.time_formatter_tomorrow) + timeString
                2 -> context.resources.getString(R.string.time_formatter_day_after_tomorrow) + timeString
                else -> SimpleDateFormat.getDateInstance(
                    SimpleDateFormat.MEDIUM,
                    locale
                ).format(time.time) + timeString
            }
        }
    }

    /**
     * Время суток в виде текста.
     * @param seconds смещение от начала суток в миллисекундах
     */
    fun formatTimeOfDay(seconds: Long): String {
        val negative = if (seconds < 0) "-" else ""
        val time = Calendar.getInstance()
        // The offset is added from local midnight and the sign is printed separately. An offset of
        // −3,600,000 gives "-" followed by 01:00 in the locale's short format.
        time.time = startOfDay(Date(abs(seconds)))
        time.add(Calendar.MILLISECOND, abs(seconds.toInt()))
        return negative + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale)
            .format(time.time)
    }

    /**
     * Время суток в виде диапазона времени.
     * @param time1 смещение времени из начала суток
     * @param time2 смещение времени из начала суток
     */
    fun formatTimeRange(time1: Long, time2: Long): String {
        val t1 = Calendar.getInstance()
        t1.time = startOfDay(Date(abs(time1)))
        t1.add(Calendar.MILLISECOND, abs(time1).toInt())

        val t2 = Calendar.getInstance()
        t2.time = startOfDay(Date(time2))
        t2.add(Calendar.MILLISECOND, time2.toInt())

        val sFormatter = SimpleDateFormat("HH:mm", locale)

        // Equal magnitudes give "±HH:mm". Otherwise time1 is shown as a minus offset unless it is
        // 0. For example, −600,000 and 1,800,000 give "-00:10/00:30".
        return if (abs(time1) == time2) {
            "±" + sFormatter.format(t1.time)
        } else {
            if (time1 == 0L) {
                sFormatter.format(t1.time) + "/" + sFormatter.format(t2.time)
            } else {
                "-" + sFormatter.format(t1.time) + "/" + sFormatter.format(t2.time)
            }
        }
    }

    /**
     * Дни недели в виде текста.
     * @param weekDays битовая маска дней недели
     * @param holidays учитываются ли праздники, или null — не указано
     */
    fun formatWeekDays(weekDays: Int, holidays: Boolean?): String {
        if (weekDays == 0) {
            return ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_never)
        }
        // 127 is all seven bits, 65 is Sunday and Saturday, and 126 is bits 2..64, Monday through
        // Saturday.
        if (weekDays == 127) {
            val everyDay =
                ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_every_day)
            // For every day, only an explicit false adds holiday text. Both true and null show the
            // plain text.
            return if (holidays != null && !holidays) {
                everyDay + " " +
                        ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_excluding_holiday)
            } else {
                everyDay
            }
        }
        var result = ""
        if (weekDays == 65) {
            val weekend =
                ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_weekend)
            if (holidays != null) {
                result = " " + when (holidays) {
                    true -> ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_including_holiday)
                    false -> ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_excluding_holiday)
                }
            }
            return weekend + result
        }
        if (weekDays == 126) {
            val workdays =
                ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_workdays)
            if (holidays != null) {
                result = " " + when (holidays) {
                    true -> ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_including_holiday)
                    false -> ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_excluding_holiday)
                }
            }
            return workdays + result
        }
        // Перечисление отдельных дней, начиная с понедельника
        if ((weekDays and 2) == 2) {
            result = ServiceLocator.resources.getString(R.string.monday_short)
        }
        if ((weekDays and 4) == 4) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.tuesday_short)
        }
        if ((weekDays and 8) == 8) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.wednesday_short)
        }
        if ((weekDays and 16) == 16) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.thursday_short)
        }
        if ((weekDays and 32) == 32) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.friday_short)
        }
        if ((weekDays and 64) == 64) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.saturday_short)
        }
        if ((weekDays and 1) == 1) {
            if (result.isNotEmpty()) {
                result += ", "
            }
            result += ServiceLocator.resources.getString(R.string.sunday_short)
        }
        // Here the holiday text is appended directly, with no leading space.
        return if (holidays != null) {
            result + (if (holidays) {
                ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_including_holiday)
            } else {
                ServiceLocator.resources.getString(R.string.schedule_detail_configuration_schedule_weekdays_excluding_holiday)
            })
        } else {
            result
        }
    }

    /**
     * Перемещает указанное время на следующий день, удовлетворяющий
     * требованию из текущего дня.
     * @param timestamp момент начала
     * @param weekDays дни недели
     * @return дата первого разрешенного дня
     */
    fun advanceToNextAllowedDay(timestamp: Calendar, weekDays: Int): Date {
        // Болванка начала суток
        var sunrise = timestamp.time
        // Число дней до следующего наступления
        val skipped = countSkippedDays(timestamp.time, timestamp, weekDays)
        // If the current day is allowed, the time of day is kept. Otherwise the result is midnight
        // plus whole days.
        if (skipped > 0) {
            // Если время смещено по дням недели, нужно от начала дня (болванки) отсчитать запрашиваемое число дней
            sunrise = startOfDay(sunrise)
            timestamp.time = sunrise
        }
        // Смещаем время на нужное число суток
        timestamp.add(Calendar.MINUTE, skipped * 24 * 60)
        return timestamp.time
    }

    /**
     * Следующий момент срабатывания в заданное время суток с учетом дней недели.
     * @param timestamp момент, от которого ведется расчет
     * @param interval смещение от начала суток в секундах
     * @param weekDays дни недели для срабатываний
     * @return наступивший момент
     */
    fun nextTriggerTime(timestamp: Date, interval: Int, weekDays: Int): Date {
        // Получаем время начала суток
        val sunrise = Calendar.getInstance()
        sunrise.time = startOfDay(timestamp)
        // Добавляем смещение от начала суток
        sunrise.add(Calendar.SECOND, interval)
        // Смещаем полученное время на число дней, когда событие не должно сработать
        sunrise.add(Calendar.MINUTE, countSkippedDays(timestamp, sunrise, weekDays) * 24 * 60)

        val today = Calendar.getInstance()
        today.time = timestamp
        // With a positive weekDays and an interval within one day, the skip above already moves
        // past timestamp. This step then acts only when weekDays <= 0.
        if (today.time.after(sunrise.time)) {
            // Момент уже прошел, переносим на следующие сутки
            sunrise.add(Calendar.MINUTE, 1440)
        }
        return sunrise.time
    }

    /**
     * Дата начала суток на основе указанной даты.
     * @param milliseconds
     */
    fun startOfDay(milliseconds: Date): Date {
        // The day boundary comes from the default time zone of Calendar.getInstance().
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = milliseconds
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Секунды от начала суток на основе указанной даты.
     * @param date
     */
    fun secondsSinceMidnight(date: Date): Int {
        val midnight = startOfDay(date)
        // The difference from the same day's midnight stays within about one day, so it fits in an
        // Int.
        return ((date.time - midnight.time) / 1000).toInt()
    }

    /**
     * Дата ближайшего разрешенного дня с учетом границ периода.
     * @param startDate дата начала отсчета
     * @param displays дни недели
     * @param newDay начало периода в секундах, или null
     * @param newMonth конец периода в секундах, или null
     */
    fun getNextEventTime(
        startDate: Long, displays: Byte?, newDay: Long?, newMonth: Long?
    ): Date {
        val eventCalendar = Calendar.getInstance()
        eventCalendar.time = Date(startDate)
        // 255 sets all seven day bits.
        val weekDays = (displays ?: 255).toInt()
        // eventCalendar is mutated by this call.
        var eventTime = advanceToNextAllowedDay(eventCalendar, weekDays)
        if (newDay != null) {
            // interval 0 gives midnight of the first allowed day from the boundary. The later of
            // that and eventTime wins.
            val t = nextTriggerTime(Date(newDay * 1000), 0, weekDays)
            if (t.after(eventTime)) {
                eventTime = t
            }
        }
        if (newMonth != null) {
            // The end boundary can only pull the result earlier.
            val t = nextTriggerTime(Date(newMonth * 1000), 0, weekDays)
            if (t.before(eventTime)) {
                eventTime = t
            }
        }
        return eventTime
    }

    /**
     * Время следующего наступления заданного момента показания даты в виде текста.
     * @param interval смещение от начала суток в секундах
     * @param weekDays дни недели
     * @param startDate начало периода в секундах, или null
     * @param endDate конец периода в секундах, или null
     * @param beginTime смещение начала окна в секундах, или null
     * @param endTime смещение конца окна в секундах, или null
     */
    fun formatNextOccurrence(
        interval: Int,
        weekDays: Byte?,
        startDate: Long?,
        endDate: Long?,
        beginTime: Int?,
        endTime: Int?
    ): String {
        // Дни недели (по умолчанию все)
        val weekDays = (weekDays ?: 255).toInt()
        // Текущий момент
        val today = Calendar.getInstance()
        val nextOccurrence = Calendar.getInstance()
        var eventTime = nextTriggerTime(today.time, interval, weekDays)
        if (startDate != null) {
            val t: Date = nextTriggerTime(Date(startDate * 1000L), interval, weekDays)
            // Если текущее время меньше заданного времени начала разрешения
            eventTime = if (t.after(eventTime)) t else eventTime
        }
        var occurrence = eventTime
        // Если задана граница окончания
        if (endDate != null) {
            val t: Date = nextTriggerTime(Date(endDate * 1000L), interval, weekDays)
            // The end boundary replaces the result only when it is earlier.
            if (t.before(eventTime)) occurrence = t
        }
        nextOccurrence.time = occurrence
        // Относительное время события в текстовом виде
        val relative = formatRelativeDate(today, nextOccurrence, false)

        val from = beginTime ?: 0
        val to = endTime ?: 0

        // Если задано временное окно, выводим диапазон времени
        return if (from > 0 || to > 0) {
            // from * 1000 is Int arithmetic, so the window offsets must stay below 2,147,483
            // seconds.
            val sFromTime = Date(occurrence.time + from * 1000)
            val sToTime = Date(occurrence.time + to * 1000)

            "(" + relative + ", " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(sFromTime) + " - " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(sToTime) + ")"
        } else {
            "(" + relative + ", " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(occurrence) + ")"
        }
    }

    /**
     * Время наступления события в виде текста.
     */
    fun formatEventTime(nEventTime: Date): String {
        val today = Calendar.getInstance()

        val time = Calendar.getInstance()
        time.time = nEventTime

        return "(" + formatRelativeDate(today, time, false) + ", " +
                SimpleDateFormat.getTimeInstance(
                    SimpleDateFormat.SHORT,
                    locale
                ).format(time.time) + ")"
    }

    /**
     * Представление расписания из указанных параметров.
     * @param interval интервал в секундах
     * @param weekdays дни недели
     * @param timeBegin время начала с секунды от начала суток,
     * или null — любое время
     * @param timeEnd время окончания с секунды от начала суток,
     * или null — любое время
     * @param dateStartValue актуальность от такой даты если задана
     * @param dateEndValue актуальность до такой даты если задана
     * @param beginOffset смещение начала окна в секундах, или null
     * @param endOffset смещение конца окна в секундах, или null
     */
    fun formatScheduleSummary(
        interval: Int, weekdays: Byte?,
        timeBegin: Int?, timeEnd: Int?,
        dateStartValue: Long?, dateEndValue: Long?,
        beginOffset: Int?, endOffset: Int?
    ): String {

        // Both an inverted date range and an inverted time range return the same time_window text.
        if (dateStartValue != null && dateEndValue != null && dateStartValue > dateEndValue) {
            return ServiceLocator.resources.getString(R.string.scheduled_configuration_time_window)
        }

        if (timeBegin != null && timeEnd != null && timeBegin > timeEnd) {
            return ServiceLocator.resources.getString(R.string.scheduled_configuration_time_window)
        }
        // Если не задан шаг интервала
        if (interval == 0) {
            return ServiceLocator.resources.getString(R.string.scheduled_configuration_interval_error)
        }

        // Текущий момент
        val today = Calendar.getInstance()
        // Дни недели (по умолчанию все)
        val Display = (weekdays ?: 255).toInt()

        val tFrom = timeBegin ?: 0
        // The default end is 86,400, which is inclusive, so a trigger at the next midnight still
        // fits.
        val tTo = timeEnd ?: 24 * 3600 // Суток в секундах

        // Допустимое время срабатывания в секундах от начала суток
        val dateRange: IntRange = tFrom..tTo

        val nextOccurrence = Calendar.getInstance()
        // This starts from now, moved to the first allowed weekday.
        nextOccurrence.time = advanceToNextAllowedDay(nextOccurrence, Display)

        // start- и end-dates
        var occurrence = Calendar.getInstance()
        // Without a start date, the interval grid is counted from the epoch. With interval 3600,
        // triggers fall on whole hours of UTC.
        occurrence.time = Date(0)
        if (dateStartValue != null) {
            occurrence = Calendar.getInstance()
            occurrence.time = Date(dateStartValue * 1000L)
            // A start date later than the next allowed day replaces it.
            if (occurrence.after(nextOccurrence)) {
                nextOccurrence.time = advanceToNextAllowedDay(occurrence.clone() as Calendar, Display)
            }
        }

        // Without an end date, computation stops one month after the next allowed day.
        var endDate = Calendar.getInstance()
        endDate.time = nextOccurrence.time
        endDate.add(Calendar.MONTH, 1)

        val from = occurrence

        if (dateEndValue != null) {
            endDate = Calendar.getInstance()
            endDate.time = Date(dateEndValue * 1000L)
            // The first allowed day is already past the end, so the schedule has expired.
            if (nextOccurrence.after(endDate)) return ServiceLocator.resources.getString(R.string.scheduled_configuration_time_expired)
        }
        // computeNextOccurrence overwrites nextOccurrence itself, and the returned Date is stored
        // back into it.
        nextOccurrence.time =
            computeNextOccurrence(from, nextOccurrence, interval, Display, dateRange, endDate)

        // Относительное время события в текстовом виде
        val relative = formatRelativeDate(today, nextOccurrence, false)

        val offsetFrom = beginOffset ?: 0
        val offsetTo = endOffset ?: 0

        // Если задано временное окно, выводим диапазон времени
        return if (offsetFrom > 0 || offsetTo > 0) {
            // Int arithmetic here too, so the offsets must stay below 2,147,483 seconds.
            val sFromTime = Date(nextOccurrence.time.time + offsetFrom * 1000)
            val sToTime = Date(nextOccurrence.time.time + offsetTo * 1000)

            "(" + relative + ", " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(sFromTime) + " - " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(sToTime) + ")"
        } else {
            "(" + relative + ", " +
                    SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.SHORT,
                        locale
                    ).format(nextOccurrence.time) + ")"
        }
    }

    /**
     * Бит следующего дня недели; после субботы идет воскресенье.
     */
    fun nextWeekdayBit(day: Int): Int {
        // This cycles 1 → 2 → … → 64 → 1, so seven steps return to the starting day.
        return if (day == 64) 1 else day shl 1
    }
}
