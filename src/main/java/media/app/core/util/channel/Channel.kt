/*
 * Publishes a list of items as an Android TV preview channel through the TvContract provider. The
 * channel is matched by its internal provider id. A match has all its programs deleted and is
 * reused, while no match inserts a new preview channel whose app link opens WebActivity. Each item
 * then becomes one preview program that opens WebActivity on a view URL built from its id.
 */
package media.app.core.util.channel

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.media.tv.TvContract.Channels
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri
import ru.norlanor.vplaytv.network.model.vPlayList
import ru.norlanor.vplaytv.ui.WebActivity

object Channel {

    // entries become the programs of the preview channel whose internal provider id is id
    fun create(ctx: Context, entries: List<vPlayList.Item>, id: String, title: String) {
        val resolver = ctx.contentResolver
        // Walks every channel row and keeps the _id of the first whose internal provider id equals
        // id; a null cursor or no match gives null.
        val found = resolver.query(Channels.CONTENT_URI, arrayOf(Channels._ID, Channels.COLUMN_INTERNAL_PROVIDER_ID), null, null, null)
            ?.use { c -> (0 until c.count).firstOrNull { c.moveToPosition(it) && c.getString(1) == id }?.let { c.getLong(0) } }
        if (found != null) resolver.delete(TvContract.buildPreviewProgramsUriForChannel(found), null, null)
        // A reused channel keeps its old name and link; if the insert returns no URI, the call
        // ends with no programs written.
        val channelId = found ?: ContentUris.parseId(resolver.insert(Channels.CONTENT_URI, ContentValues().apply {
            put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW)
            put(Channels.COLUMN_DISPLAY_NAME, title)
            put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id)
            put(Channels.COLUMN_APP_LINK_INTENT_URI, Intent(ctx, WebActivity::class.java).toUri(Intent.URI_INTENT_SCHEME))
        }) ?: return)
        for (entry in entries) {
            resolver.insert(PreviewPrograms.CONTENT_URI, ContentValues().apply {
                put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId)
                put(PreviewPrograms.COLUMN_TITLE, entry.title)
                put(PreviewPrograms.COLUMN_POSTER_ART_URI, entry.poster)
                val open = Intent(Intent.ACTION_VIEW, Uri.parse("http://api.streaming.example/view?id=${entry.id}"), ctx, WebActivity::class.java)
                put(PreviewPrograms.COLUMN_INTENT_URI, open.toUri(Intent.URI_INTENT_SCHEME))
            })
        }
    }
}
