/*
 * One programme reminder as the household store keeps it: id ("channel:start"), channel id,
 * start and end in epoch seconds, title, and the device it was set on.
 */
package tv.bigtime.app

class Reminder(val id: String, val ch: String, val start: Long, val end: Long, val title: String, val by: String)
