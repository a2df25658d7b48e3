package tv.bigtime.app

/** Resume point, with enough detail to rebuild its card. */
class Progress(val key: String, val pos: Long, val dur: Long,
               val name: String, val show: String, val showName: String,
               val season: Int, val ep: Int, val poster: String, val at: Long)
