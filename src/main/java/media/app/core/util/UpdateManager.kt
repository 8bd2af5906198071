/*
 * Keeps one process-wide Update, null until something assigns it.
 */
package media.app.core.util

import ru.norlanor.vplaytv.network.Update

object UpdateManager {
    var update: Update? = null
}
