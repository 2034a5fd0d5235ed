/*
 * A mutable schedule record; update replaces only the raw value and leaves key and time alone.
 */
package app.schedule

/**
 * A schedule as the gateway holds it: its id (key), the time of its next run (seconds) and its
 * raw value from the gateway's schedule list.
 */
class ScheduleEntry(val key: Int, var time: Int, var value: Int) {

    fun update(value: Int) {
        this.value = value
    }
}
