/*
 * Builds and posts the app's notifications: chat messages, incoming and group calls, table calls,
 * business notices, missed calls, downloads and the ongoing-call notification. Chat messages and
 * sent replies are appended to an in-memory history for each conversation, capped at seven lines.
 * Each conversation's history is redrawn as one MessagingStyle notification, and a group summary
 * is added once two or more conversations hold history. Each kind of notification takes its ID
 * from a fixed offset, so posting again replaces the old one and cancel removes the right one;
 * most pending intents reuse those IDs as request codes. The show methods call ensureChannels
 * before building, and every post goes through post, which drops a SecurityException. Avatars are
 * fetched off the main thread with the stored session token and cached, and failures are
 * remembered for ten minutes.
 */
package com.obsazo.nativebridge

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.LruCache

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

import java.net.HttpURLConnection
import java.net.URL

/**
 * Uygulamanın bildirimleri: sohbet mesajları (sohbet başına son 7 satırlık
 * MessagingStyle ve doğrudan yanıt), aramalar, işletme ve masa çağrıları,
 * indirilen dosyalar.
 */
object ObsazoNotifications {

    /**
     * RemoteInput result key for the reply action built in render. Code that reads the typed reply
     * from the broadcast intent has to use the same key.
     */
    const val KEY_REPLY =
        "obsazo_reply"
    /**
     * Channel for the notification built by ongoing. ensureChannels creates it with low
     * importance, no sound and no vibration.
     */
    const val CH_ONGOING =
        "arama-suruyor"
    /**
     * Channel used only by showDownloaded. ensureChannels creates it with default importance.
     */
    const val CH_GENERAL =
        "genel"
    /**
     * Group key shared by every conversation notification and by the summary from postSummary, so
     * the system can bundle them under that summary.
     */
    private const val GROUP =
        "obsazo.mesajlar"
    /**
     * Fixed ID of the message group summary. It is also the summary's content-intent request code,
     * and clearConversation cancels it through this ID.
     */
    private const val SUMMARY_ID =
        9000001
    /**
     * ongoing uses this value as the request code of both its hang-up broadcast and its content
     * activity intent. One is a broadcast and the other an activity PendingIntent, so they do not
     * replace each other.
     */
    const val ONGOING_ID =
        9000002

    /**
     * One stored chat line: the sender's display name ("Siz" marks the user's own replies), the
     * text, the time in epoch milliseconds, and an optional avatar key for personOf and
     * avatarBitmap.
     */
    private data class Line(
        val sender: String,
        val text: String,
        val time: Long,
        val avatar: String? = null,
    )
    /**
     * Lines per conversation ID, oldest first, at most seven each. Conversation 0 collects every
     * message whose conv field is missing or not numeric. Every read and write happens inside
     * synchronized(history). The map's size is the conversation count that postSummary and
     * clearConversation compare with two.
     */
    private val history =
        HashMap<Int, MutableList<Line>>()
    /**
     * Last raw title per conversation. showMessage writes it and showReplied reads it, so a reply
     * is redrawn under the same header. It is guarded by the history lock, not by its own.
     */
    private val titles =
        HashMap<Int, String>()

    /** Yuvarlak avatar belleği (32 girdi); başarısız indirmeler için ayrıca negatif önbellek vardır. */
    private val avatars =
        LruCache<String, Bitmap>(32)

    /** Son başarısız avatar istekleri tekrar ağa zorlanmasın diye kısa süre tutulur. */
    private val avatarMisses =
        LruCache<String, Long>(64)

    /**
     * Hands the sound category to ObsazoSounds and returns its channel ID. Every categorized
     * notification in this object gets its channel through this one mapping.
     */
    fun channel(
        ctx: Context,
        cat: ObsazoSounds.Cat,
    ): String =
        ObsazoSounds.channelId(
            ctx,
            cat,
        )

    /**
     * Reports only whether the user allows notifications for the app. The show methods do not
     * check it; they rely on post to drop a SecurityException instead.
     */
    fun canPost(
        ctx: Context,
    ): Boolean =
        NotificationManagerCompat.from(
            ctx,
        ).areNotificationsEnabled()

    /** Verilen uygulama adresini açan, uygulamanın kendi aktivitesine yönelik niyet. */
    fun openIntent(
        ctx: Context,
        url: String,
        extras: Map<String, String> = emptyMap(),
    ): Intent {
        // Launch intent'in sınıfını al; doğru aktivite açılsın.
        val pm = ctx.packageManager
        /**
         * When the package has no launcher activity, this falls back to an empty Intent. The
         * component then stays null, and only the package restriction below limits where the view
         * intent can go.
         */
        val base =
            pm.getLaunchIntentForPackage(
                ctx.packageName,
            ) ?: Intent()
        val i =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url),
            )
        /**
         * Setting the launcher component sends the ACTION_VIEW straight to that activity instead
         * of letting the system resolve the obsazo scheme.
         */
        i.component = base.component
        i.setPackage(
            ctx.packageName,
        )
        /**
         * NEW_TASK lets the activity start from a context that is not part of a task, such as a
         * notification tap. SINGLE_TOP lets an instance already on top receive the new intent
         * instead of stacking a copy.
         */
        i.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK,
        )
        /**
         * All extras are strings. Examples are "obsazo_conv" → "42" from render and "obsazo_call"
         * → the call ID from showIncomingCall.
         */
        for ((k, v) in extras) i.putExtra(
            k,
            v,
        )
        return i
    }

    /**
     * Boş olmayan parçaları adrese sorgu dizgisi olarak ekler.
     */
    private fun withQuery(
        base: String,
        vararg pairs: String?,
    ): String {
        // Null and blank parts are dropped, so callers can pass an optional parameter such as the
        // receipt as null.
        val q =
            pairs.filter { !it.isNullOrBlank() }
        if (q.isEmpty()) return base
        return base + "?" +
            q.joinToString(
                "&",
            )
    }

    /** İndirilen bayttan 192 piksellik daire görsel üretir; çözülemeyen veri için null döner. */
    private fun decodeRound(
        bytes: ByteArray,
    ): Bitmap? {
        // The first pass reads only the width and height into the options; no pixels are
        // allocated.
        val sizeOpts =
            BitmapFactory.Options().apply {
                inJustDecodeBounds =
                    true
            }
        BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            sizeOpts,
        )
        // Zero or negative bounds mean the bytes are not an image BitmapFactory can decode, so
        // there is no avatar.
        if (sizeOpts.outWidth <= 0 || sizeOpts.outHeight <= 0) return null
        // The sample size doubles while the shorter side divided by twice the current sample is
        // still at least 192. The decoded image therefore keeps a shorter side of at least 192.
        // Example: for 1000x800, 800/2=400 gives 2, then 800/4=200 gives 4, then 800/8=100 stops
        // the loop. Sample 4 decodes to about 250x200.
        var sample = 1
        while (minOf(
                sizeOpts.outWidth,
                sizeOpts.outHeight,
            ) / (sample * 2) >= 192
        ) {
            sample *= 2
        }
        // The second pass decodes at that sample size; a failed decode returns null just like bad
        // bounds.
        val src =
            BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                BitmapFactory.Options().apply {
                    inSampleSize =
                        sample
                },
            ) ?: return null
        // The shorter side of the decoded image sets the size of the centered square crop taken
        // from it.
        val side =
            minOf(
                src.width,
                src.height,
            )
        // The output is always 192x192 with an alpha channel, so the area outside the circle can
        // stay transparent.
        val out =
            Bitmap.createBitmap(
                192,
                192,
                Bitmap.Config.ARGB_8888,
            )
        val canvas =
            Canvas(out)
        val paint =
            Paint(
                    Paint.ANTI_ALIAS_FLAG or
                        Paint.FILTER_BITMAP_FLAG,
            )
        // The circle's center and radius are both 96, so it touches all four edges of the canvas.
        // Its pixels act as the mask for the next draw.
        canvas.drawCircle(
            96f,
            96f,
            96f,
            paint,
        )
        // With SRC_IN, the bitmap's pixels are kept only where the circle was painted, which
        // leaves the corners transparent.
        paint.xfermode =
            PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN,
            )
        // The offsets center the square crop. For a 250x200 image, offsetX is (250-200)/2 = 25 and
        // offsetY is 0.
        val offsetX =
            (src.width - side) /
                2
        val offsetY =
            (src.height - side) /
                2
        // The square is scaled to fill 192x192, so a source smaller than 192 on its shorter side
        // is scaled up.
        canvas.drawBitmap(
            src,
            Rect(
                offsetX,
                offsetY,
                offsetX + side,
                offsetY + side,
            ),
            Rect(0, 0, 192, 192),
            paint,
        )
        // The source bitmap is released once drawn, since only the new round bitmap is returned
        // and kept.
        if (src !== out) src.recycle()
        return out
    }

    /**
     * Avatar anahtarına ait görseli oturum tokenıyla sunucudan indirip yuvarlak hale getirir.
     * Sonuç önbelleğe alınır; başarısız istekler 10 dakika tekrar denenmez.
     */
    private fun avatarBitmap(
        ctx: Context,
        key: String?,
    ): Bitmap? {
        // A key is accepted only if it is exactly 32 ASCII letters or digits. Because of this it
        // can go into the URL path below without encoding, and a missing avatar simply gives null.
        if (key == null || !Regex("^[A-Za-z0-9]{32}$").matches(key)) return null
        // A cache hit is returned on any thread, including the main thread.
        avatars.get(key)?.let {
            return it
        }
        // getResponseCode ağ gidiş-gelişiyle bloklar; ana iş parçacığında indirme yapılmaz.
        if (Looper.myLooper() ==
            Looper.getMainLooper()
        ) {
            // On the main thread with no cached bitmap, the notification is built without a
            // picture instead of waiting on the network. No miss is recorded in this case.
            return null
        }
        val missed =
            avatarMisses.get(
                key,
            )
        // A failure recorded less than 600,000 ms (ten minutes) ago skips the request. Example: a
        // failure at time T blocks requests at T+5 min, and a request at T+11 min tries again.
        if (missed != null && System.currentTimeMillis() - missed < 600_000) return null
        // The server address comes from the stored "decline_url" preference and the bearer token
        // from "token". If either is missing, null is returned without recording a miss, so the
        // next call checks again.
        val prefs =
            ObsazoState.prefs(
                ctx,
            )
        val callBase =
            prefs.getString(
                "decline_url",
                null,
            ) ?: return null
        val token =
            prefs.getString(
                "token",
                null,
            ) ?: return null
        return try {
            // Everything from "/calls/" on is removed, so a stored value "B/calls/…" gives the
            // base B and the avatar URL "B/chat/avatars/<key>". Without "/calls/", the whole
            // stored string is used as the base.
            val base =
                callBase.substringBefore(
                        "/calls/",
                    )
            val url =
                URL(
                    "$base/chat/avatars/$key",
                )
            val conn =
                url.openConnection() as
                    HttpURLConnection
            // A four-second limit on connecting and another on reading bound how long the calling
            // thread blocks.
            conn.connectTimeout =
                4000
            conn.readTimeout =
                4000
            conn.setRequestProperty(
                "Authorization",
                "Bearer $token",
            )
            val bytes =
                try {
                    // Reading responseCode sends the request. Any status outside 200..299 gives
                    // null bytes, which later counts as a miss.
                    val status =
                        conn.responseCode
                    if (status !in
                        200..299
                    ) {
                        null
                    } else {
                        conn.inputStream.use {
                            it.readBytes()
                        }
                    }
                } finally {
                    // The connection is closed whether the read succeeds, the status is rejected
                    // or an exception is thrown.
                    conn.disconnect()
                }
            (if (bytes != null && bytes.size in 1..4 * 1024 * 1024) decodeRound(
                bytes,
            )?.also {
                // Reached only when the body is between 1 byte and 4 MiB and decodeRound produces
                // a bitmap. Only then is the round bitmap cached under the key.
                avatars.put(
                    key,
                    it,
                )
            } else null)
                ?: run {
                    // A rejected status, an empty or oversized body, or undecodable bytes all
                    // record a miss time and return null.
                    avatarMisses.put(
                        key,
                        System.currentTimeMillis(),
                    )
                    null
                }
        } catch (_: Throwable) {
            // Any Throwable, from a malformed URL to an I/O error or timeout, records a miss and
            // gives no avatar instead of propagating.
            avatarMisses.put(
                key,
                System.currentTimeMillis(),
            )
            null
        }
    }

    /**
     * Builds the Person shown for a sender or caller. personOf may download an avatar through
     * avatarBitmap. render calls it once for every line not sent by the user, which is up to seven
     * times per redraw, and the avatar cache keeps repeats cheap.
     */
    private fun personOf(
        ctx: Context,
        name: String,
        avatar: String?,
        important: Boolean = false,
    ): Person =
        Person.Builder()
            .apply {
                // Avatar anahtarı yoksa kişi anahtarı adın kendisidir.
                setName(
                    name,
                )
                setKey(
                    avatar ?: name,
                )
                // Only showIncomingCall passes important = true; chat senders keep the default.
                if (important) setImportant(true)
                // An icon is set only when avatarBitmap returns a bitmap. On the main thread with
                // nothing cached, the person has no icon.
                avatarBitmap(ctx, avatar)?.let { setIcon(IconCompat.createWithBitmap(it)) }
            }.build()

    /**
     * En az iki sohbette bildirim varken mesaj grubunun özet bildirimini gönderir.
     */
    private fun postSummary(
        ctx: Context,
    ) {
        // Counts the conversations that hold history, including conversation 0. The count is read
        // under the lock and used afterwards.
        val n =
            synchronized(
                history,
            ) {
                history.size
            }
        // With fewer than two conversations, the single conversation notification stands alone and
        // no summary is posted.
        if (n < 2) return
        val summary =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .MESSAGES,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    "Obsazo",
                )
                .setContentText(
                    "$n sohbette yeni mesaj",
                )
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(
                    activityPi(
                        ctx,
                        SUMMARY_ID,
                        openIntent(
                            ctx,
                            "obsazo://mesajlar",
                        ),
                    ),
                )
                .build()
        // Posting under SUMMARY_ID replaces any earlier summary, so the count shown is always the
        // latest one.
        post(
            ctx,
            SUMMARY_ID,
            summary,
        )
    }

    /** Sohbetin biriken satırlarını MessagingStyle bildirimi olarak çizer. */
    private fun render(
        ctx: Context,
        conv: Int,
        rawTitle: String,
        body: String,
        time: Long,
        silent: Boolean,
    ) {
        // Başlık "Gönderen · Grup" biçimindeyse ikinci parça sohbet başlığıdır.
        val parts =
            rawTitle.split(
                " \u00B7 ",
                limit = 2,
            )
        // A group title exists only when the title contains the separator. "Sender · Team" gives
        // "Team", while a plain "Sender" gives null and the conversation is shown as one-to-one.
        val group =
            if (parts.size > 1) parts[1] else
                null
        // A copy is taken under the lock so this loop cannot race with appends from showMessage or
        // showReplied. An unknown conversation gives an empty list.
        val lines =
            synchronized(
                history,
            ) {
                history[
                        conv,
                    ]
                    ?.toList() ?:
                    emptyList()
            }
        // The style's own user is named "Siz". Lines from "Siz" are added with a null sender,
        // which MessagingStyle shows as sent by this user.
        val me =
            Person.Builder()
                .setName(
                    "Siz",
                )
                .build()
        val style =
            NotificationCompat.MessagingStyle(
                me,
            )
        // The conversation title and the group flag are set only for titles with a group part.
        if (group != null) {
            style.setConversationTitle(
                group,
            )
            style.setGroupConversation(
                true,
            )
        }
        // Lines are added in stored order, oldest first, so the newest message appears last.
        for (l in lines) {
            val sender =
                if (l.sender ==
                    "Siz"
                )
                    null
                else
                    personOf(
                        ctx,
                        l.sender,
                        l.avatar,
                    )
            style.addMessage(
                l.text,
                l.time,
                sender,
            )
        }
        // Büyük simge için başkasından gelen en yeni avatarlı mesaj seçilir.
        val roomAvatar =
            lines
                .lastOrNull {
                    // The large icon comes from the newest line that has an avatar and was not
                    // sent by "Siz". Example: lines [A with avatar a1, Siz, B without avatar] give
                    // a1.
                    it.sender !=
                        "Siz" &&
                        it.avatar !=
                        null
                }
                ?.avatar
        // The request code is the conversation's notification ID, so each conversation keeps its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras on each redraw.
        val pi =
            activityPi(
                ctx,
                messageId(
                    conv,
                ),
                openIntent(
                    ctx,
                    "obsazo://sohbet/$conv",
                    mapOf(
                        "obsazo_conv" to
                            conv
                                .toString(),
                    ),
                ),
            )
        // setNumber carries the count of stored lines, at most seven. When silent is true,
        // setSilent and setOnlyAlertOnce make the update appear without a sound or vibration.
        val nb =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .MESSAGES,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setStyle(
                    style,
                )
                .setContentTitle(
                    rawTitle,
                )
                .setContentText(
                    body,
                )
                .setCategory(
                    NotificationCompat
                        .CATEGORY_MESSAGE,
                )
                .setPriority(
                    NotificationCompat
                        .PRIORITY_HIGH,
                )
                .setAutoCancel(
                    true,
                )
                .setGroup(
                    GROUP,
                )
                .setWhen(
                    time,
                )
                .setShowWhen(
                    true,
                )
                .setNumber(
                    lines.size,
                )
                .setContentIntent(
                    pi,
                )
                .setOnlyAlertOnce(
                    silent,
                )
                .setSilent(
                    silent,
                )
        // The large icon is set only when roomAvatar is not null and its bitmap is available.
        avatarBitmap(
            ctx,
            roomAvatar,
        )?.let {
            nb.setLargeIcon(
                it,
            )
        }
        // "Yanıtla" eylemi yalnız sohbet ve oturum tokenı varsa eklenir.
        val prefs =
            ObsazoState.prefs(
                ctx,
            )
        // Conversation 0 never gets a reply action. Without a stored token there is no reply
        // action either.
        val canReply =
            conv != 0 &&
                prefs.getString(
                    "token",
                    null,
                ) !=
                null
        if (canReply) {
            val remoteInput =
                RemoteInput
                    .Builder(
                        KEY_REPLY,
                    )
                    .setLabel(
                        "Yanıt yaz…",
                    )
                    .build()
            // The conversation travels as the int extra "conv". Using messageId(conv) + 7 as the
            // request code gives each conversation its own reply broadcast.
            val replyPi =
                PendingIntent.getBroadcast(
                    ctx,
                    messageId(conv) + 7,
                    Intent(
                            ctx,
                            CallActionReceiver::class.java,
                        )
                        .apply {
                            action =
                                CallActionReceiver.ACTION_REPLY
                            putExtra(
                                "conv",
                                conv,
                            )
                        },
                    // RemoteInput yanıtı doldurabilsin diye Android 12+ için değiştirilebilir.
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
            // The action has no icon (0), carries the RemoteInput and allows generated replies.
            // setShowsUserInterface(false) tells the system that replying opens no activity.
            nb.addAction(
                NotificationCompat.Action
                    .Builder(
                        0,
                        "Yanıtla",
                        replyPi,
                    )
                    .addRemoteInput(
                        remoteInput,
                    )
                    .setAllowGeneratedReplies(
                        true,
                    )
                    .setSemanticAction(
                        NotificationCompat.Action
                            .SEMANTIC_ACTION_REPLY,
                    )
                    .setShowsUserInterface(
                        false,
                    )
                    .build(),
            )
        }
        // Posting under messageId(conv) replaces that conversation's earlier notification instead
        // of adding a second one.
        post(
            ctx,
            messageId(
                conv,
            ),
            nb.build(),
        )
    }

    /** Gelen mesajı sohbet geçmişine ekler, sohbet bildirimini ve özeti yeniler. */
    fun showMessage(
        ctx: Context,
        data: Map<String, String>,
    ) {
        // Channels are created first, because posting to a channel that does not exist yet shows
        // nothing on Android 8 and later.
        ensureChannels(
            ctx,
        )
        // A missing or non-numeric conv becomes 0. All such messages share one history and get no
        // reply action.
        val conv =
            data["conv"]
                ?.toIntOrNull() ?: 0
        // A blank title falls back to "Obsazo", which then also becomes the sender name through
        // the split below.
        val title =
            data["title"]
                .orEmpty()
                .ifBlank {
                    "Obsazo"
                }
        val body =
            data["body"]
                .orEmpty()
                .ifBlank {
                    "Yeni mesaj"
                }
        // sent_at is read as seconds and multiplied into milliseconds, so "120" gives 120000. When
        // it is missing, the current time truncated to whole seconds is used.
        val time =
            (data["sent_at"]
                    ?.toLongOrNull()
                ?: (System.currentTimeMillis() / 1000)) *
                1000
        // Gönderen adı başlığın " · " öncesindeki kısmıdır.
        val sender =
            title.split(
                " \u00B7 ",
                limit = 2,
            )[0]
        // The append, the trim and the title update happen under one lock, so a snapshot taken by
        // render never sees half of this update.
        synchronized(
            history,
        ) {
            val l =
                history.getOrPut(
                    conv,
                ) {
                    mutableListOf()
                }
            l.add(
                Line(
                    sender,
                    body,
                    time,
                    data["avatar"],
                ),
            )
            // Only one line is added per call, so this loop removes at most the single oldest
            // line.
            while (l.size > 7)
                l.removeAt(
                    0,
                )
            // The title is overwritten on every message, so showReplied later uses the most recent
            // one.
            titles[conv] =
                title
        }
        // silent is false, so a new incoming message alerts the user.
        render(
            ctx,
            conv,
            title,
            body,
            time,
            false,
        )
        // The summary is refreshed after the conversation notification, so its count includes a
        // conversation that was just added.
        postSummary(
            ctx,
        )
    }

    /**
     * Gönderilen yanıtı sohbet geçmişine ekler ve bildirimi sessizce yeniler;
     * gönderilemediyse satır hata olarak işaretlenir.
     */
    fun showReplied(
        ctx: Context,
        conv: Int,
        text: String,
        ok: Boolean,
    ) {
        // The block returns the title and body that render needs, both worked out under the same
        // lock as the append.
        val (title, body) =
            synchronized(
                history,
            ) {
                val l =
                    history.getOrPut(
                        conv,
                    ) {
                        mutableListOf()
                    }
                // The reply is stored as a "Siz" line stamped with the current time. A failed send
                // keeps the text with the prefix "Gönderilemedi: ".
                l.add(
                    Line(
                        "Siz",
                        if (ok)
                            text
                        else
                            "Gönderilemedi: $text",
                        System.currentTimeMillis(),
                    ),
                )
                // The same seven-line cap as in showMessage applies, so the reply may push out the
                // oldest incoming line.
                while (l.size > 7)
                    l.removeAt(
                        0,
                    )
                // A reply in a conversation with no stored title falls back to "Obsazo".
                val t =
                    titles[
                        conv,
                    ] ?: "Obsazo"
                // The body is the reply text on success, or "Yanıt gönderilemedi" on failure.
                Pair(
                    t,
                    if (!ok) "Yanıt gönderilemedi" else text,
                )
            }
        // The redraw is silent, so posting the user's own reply does not alert again.
        render(
            ctx,
            conv,
            title,
            body,
            System.currentTimeMillis(),
            true,
        )
    }

    /**
     * Forgets a conversation's lines and title, so its next message starts a fresh history, and
     * removes its notification.
     */
    fun clearConversation(
        ctx: Context,
        conv: Int,
    ) {
        // The removal and the count of remaining conversations happen under one lock, so the
        // summary decision below uses a count that matches this removal.
        val left =
            synchronized(
                history,
            ) {
                history.remove(
                    conv,
                )
                titles.remove(
                    conv,
                )
                history.size
            }
        val mgr =
            NotificationManagerCompat.from(
                ctx,
            )
        // The conversation's notification is cancelled by the same ID render posted it under.
        mgr.cancel(
            messageId(
                conv,
            ),
        )
        // İkiden az sohbet kaldıysa özet bildirimi kaldırılır.
        if (left < 2) mgr.cancel(
            SUMMARY_ID,
        )
    }

    /**
     * Empties the message history and cancels every notification this app has posted, including
     * calls, downloads and the ongoing-call notification.
     */
    fun clearAll(
        ctx: Context,
    ) {
        synchronized(
            history,
        ) {
            // Only the history map is cleared here; the titles map is not touched.
            history.clear()
        }
        NotificationManagerCompat.from(
            ctx,
        ).cancelAll()
    }

    /**
     * Posts an "İndirildi" notice for a downloaded file. A tap opens the file's URI with its MIME
     * type in whatever app handles it.
     */
    fun showDownloaded(
        ctx: Context,
        name: String,
        uri: Uri,
        mime: String,
    ) {
        // CH_GENERAL is created only by ensureChannels, so it has to run before posting to that
        // channel.
        ensureChannels(
            ctx,
        )
        val open =
            Intent(
                Intent.ACTION_VIEW,
            ).apply {
                // Açan uygulamaya okuma izni verilir; dosya yeni görevde açılır.
                setDataAndType(
                    uri,
                    mime,
                )
                addFlags(
                    Intent
                        .FLAG_GRANT_READ_URI_PERMISSION or
                        Intent
                            .FLAG_ACTIVITY_NEW_TASK,
                )
            }
        // The ID is derived from the file name, so downloading a file with the same name replaces
        // its earlier notification. The mask keeps it in 1_200_000..1_265_535.
        val id =
            (name.hashCode() and
                0xFFFF) +
                1_200_000
        // The request code equals the notification ID, so a new download with the same name
        // updates the earlier PendingIntent's target.
        val pi =
            PendingIntent.getActivity(
                ctx,
                id,
                open,
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // This notice uses the general channel and the platform's download-done icon, not a sound
        // category.
        val n =
            NotificationCompat.Builder(
                    ctx,
                    CH_GENERAL,
                )
                .setSmallIcon(
                    android.R.drawable.stat_sys_download_done,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    "İndirildi",
                )
                .setContentText(
                    name,
                )
                .setAutoCancel(
                    true,
                )
                .setContentIntent(
                    pi,
                )
                .build()
        // Posting under the name-based ID replaces any earlier notice for a file with the same
        // name.
        post(
            ctx,
            id,
            n,
        )
    }

    /** Başlık ve gövdeden oluşan düz bildirim; dokununca verilen adresi açar. */
    fun showSimple(
        ctx: Context,
        id: Int,
        title: String,
        body: String,
        url: String,
        channelId: String? =
            null,
    ) {
        // Channels are set up first, because the default channel below comes from ObsazoSounds and
        // the custom ones from this object.
        ensureChannels(
            ctx,
        )
        // Without a channelId, the messages category channel is used. BigTextStyle lets a long
        // body expand past one line.
        val n =
            NotificationCompat.Builder(
                    ctx,
                    channelId
                        ?: channel(
                            ctx,
                            ObsazoSounds.Cat
                                .MESSAGES,
                        ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    title,
                )
                .setContentText(
                    body,
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(
                            body,
                        ),
                )
                .setAutoCancel(
                    true,
                )
                .setPriority(
                    NotificationCompat
                        .PRIORITY_HIGH,
                )
                .setContentIntent(
                    activityPi(
                        ctx,
                        id,
                        openIntent(
                            ctx,
                            url,
                        ),
                    ),
                )
                .build()
        // The caller's id is used both as the notification ID and as the content-intent request
        // code.
        post(
            ctx,
            id,
            n,
        )
    }

    /**
     * İşletme bildirimi; dokununca businessUrl ile seçilen ekranı açar.
     */
    fun showBusiness(
        ctx: Context,
        data: Map<String, String>,
    ) {
        ensureChannels(
            ctx,
        )
        // A missing or blank title becomes "Obsazo", and that fallback also feeds the hash-based
        // ID below.
        val title =
            (data["title"] ?: "").ifBlank {
                "Obsazo"
            }
        // The body may be empty; no fallback text is supplied.
        val body =
            data["body"] ?: ""
        // Only type "z_report" is treated as a report. Every other or missing type follows the
        // general business path.
        val isReport =
            data["type"] ==
                "z_report"
        // Aynı türden birkaç bildirim üst üste gelirse tek gölgede yığılmasın.
        val id =
            if (isReport)
                // Z reports and other business notifications use separate ID ranges, 1_100_000 and
                // 1_000_000 plus 16 bits, above the call ranges. A missing or non-numeric ID falls
                // back to the title's hash, so equal titles replace each other.
                1_100_000 +
                    ((data["z"]
                            ?.toIntOrNull() ?: title.hashCode()) and 0xFFFF)
            else
                1_000_000 +
                    ((data["id"]
                            ?.toIntOrNull() ?: title.hashCode()) and 0xFFFF)
        // Business notices share the group "obsazo.isletme", apart from the message group; no
        // summary is posted for this group.
        val n =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .BUSINESS,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    title,
                )
                .setContentText(
                    body,
                )
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(
                            body,
                        ),
                )
                .setAutoCancel(
                    true,
                )
                // Z raporu varsayılan, diğer işletme bildirimleri yüksek öncelikle gelir.
                .setPriority(
                    if (
                        isReport
                    )
                        NotificationCompat
                            .PRIORITY_DEFAULT
                    else
                        NotificationCompat
                            .PRIORITY_HIGH,
                )
                .setGroup(
                    "obsazo.isletme",
                )
                .setContentIntent(
                    activityPi(
                        ctx,
                        id,
                        openIntent(
                            ctx,
                            businessUrl(
                                data,
                            ),
                        ),
                    ),
                )
                .build()
        // Posting under the computed ID replaces any earlier notice that mapped to the same ID.
        post(
            ctx,
            id,
            n,
        )
    }

    /** İşletme bildiriminin açacağı uygulama adresini üretir. */
    fun businessUrl(
        data: Map<String, String>,
    ): String {
        if (
            data["type"] ==
            "z_report"
        ) {
            val report =
                data["z"]
                    ?.toIntOrNull()

            return if (
                report != null
            ) {
                "obsazo://z/$report"
            } else {
                "obsazo://z-raporlari"
            }
        }

        // Bildirim kimliği adrese sorgu parametresi olarak eklenir.
        val receiptId =
            data["id"]?.toIntOrNull()

        // The receipt parameter exists only for a numeric id. For example, id "5" gives
        // "bildirim=5", which withQuery appends to the target URL.
        val receipt =
            receiptId
                ?.let {
                    "bildirim=$it"
                }

        // target is accepted only when numeric. Otherwise the list screens below open instead of a
        // single item.
        val id =
            data["target"]
                ?.toIntOrNull()

        val key =
            data["screen"]

        if (
            key ==
            "material_request"
        ) {
            return if (id != null) {
                withQuery(
                    "obsazo://talepler/$id",
                    receipt,
                )
            } else {
                withQuery(
                    "obsazo://talepler",
                    receipt,
                )
            }
        }

        // Hedef yoksa uyarı filtreli stok listesi açılır.
        if (
            key == "stock"
        ) {
            return if (id != null) {
                withQuery(
                    "obsazo://stok/$id",
                    receipt,
                )
            } else {
                withQuery(
                    "obsazo://stok",
                    "filtre=alert",
                    receipt,
                )
            }
        }

        // Any other or missing screen opens the inbox, with the receipt attached when id was
        // numeric.
        return withQuery(
            "obsazo://gelen-kutusu",
            receipt,
        )
    }

    /** Sohbet mesajı bildiriminin kimliği. */
    fun messageId(
        conv: Int,
    ): Int =
        conv + 100_000

    // ───── Arama yüzeyleri ─────

    /** Gelen arama bildiriminin kimliği. */
    fun callId(
        call: Int,
    ): Int =
        call + 500_000

    /** Masa çağrısı bildiriminin kimliği. */
    fun tableCallId(
        call: Int,
    ): Int =
        call %
            /**
             * The remainder keeps each call in a band of 100,000 above 600,000. Call 123456 gives
             * 623456, and calls exactly 100,000 apart share one notification. A negative call
             * gives a negative remainder, for example -5 gives 599995.
             */
            100_000 +
            600_000

    /** Grup araması bildiriminin kimliği. */
    fun groupCallId(
        conv: Int,
    ): Int =
        conv %
            /**
             * Same scheme as table calls, in a band above 700,000: conversation 250001 gives
             * 700001. showGroupCall also uses this value + 1 as the request code of its join
             * intent.
             */
            100_000 +
            700_000

    /**
     * Posts a ringing call notification with CallStyle answer and decline buttons. The
     * notification stays until cancelCall, the user acts on it, or the ring timeout removes it.
     * Without a numeric call field nothing is posted.
     */
    fun showIncomingCall(
        ctx: Context,
        data: Map<String, String>,
    ) {
        ensureChannels(
            ctx,
        )
        // The call ID is required, since it drives the notification ID, all three request codes
        // and the decline extra.
        val call =
            data["call"]
                ?.toIntOrNull() ?: return
        // A missing conversation becomes 0 in the call link.
        val conv =
            data["conv"]
                ?.toIntOrNull() ?: 0
        val video =
            data["kind"] ==
                "video"
        // The ring time defaults to 45 seconds and is clamped to 10..120. For example, "5" becomes
        // 10, "300" becomes 120 and "abc" becomes 45.
        val ringSec =
            (data["ring"]
                    ?.toIntOrNull() ?: 45)
                .coerceIn(
                    10,
                    120,
                )
        // The caller name is the body with the " arıyor" suffix removed. It falls back to "Obsazo"
        // when nothing remains.
        val caller =
            (data["body"] ?: "")
                .removeSuffix(
                    " arıyor",
                )
                .ifBlank {
                    "Obsazo"
                }
        // The title field is shown as the body line; when it is blank, the text depends on whether
        // the call is video or audio.
        val body =
            data["title"]
                .orEmpty()
                .ifBlank {
                    if (video)
                        "Gelen görüntülü arama"
                    else
                        "Gelen sesli arama"
                }
        val link =
            "obsazo://arama/$call" +
                "?conv=$conv" +
                "&kind=${if (
                    video
                ) {
                    "video"
                } else {
                    "audio"
                }}" +
                "&gelen=1"
        // The caller name is encoded so spaces, '&' or '=' in it cannot break the query string.
        val ad =
            Uri.encode(
                caller,
            )
        val callUrl =
            link +
                "&ad=$ad"
        val extras =
            mapOf(
                "obsazo_call" to
                    call.toString(),
            )

        // Tapping the notification or its full-screen launch opens the call screen without
        // answering. The request code is callId(call).
        val ringPi =
            activityPi(
                ctx,
                callId(
                    call,
                ),
                openIntent(
                    ctx,
                    callUrl,
                    extras,
                ),
            )

        // The answer intent adds "&cevapla=1" and uses callId + 1 as its request code, so it does
        // not overwrite the ring intent.
        val answerPi =
            activityPi(
                ctx,
                callId(
                    call,
                ) + 1,
                openIntent(
                    ctx,
                    callUrl +
                        "&cevapla=1",
                    extras,
                ),
            )

        // Declining goes to CallActionReceiver as a broadcast carrying the call ID. Its request
        // code is callId + 2.
        val declinePi =
            PendingIntent.getBroadcast(
                ctx,
                callId(
                    call,
                ) + 2,
                Intent(
                    ctx,
                    CallActionReceiver::class.java,
                )
                    .apply {
                        action =
                            CallActionReceiver.ACTION_DECLINE
                        putExtra(
                            "call",
                            call,
                        )
                    },
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )

        // The caller is marked important and gets the avatar, if one can be loaded, for
        // CallStyle's caller display.
        val callerPerson =
            personOf(
                ctx,
                caller,
                data["avatar"],
                important = true,
            )
        // The notification is ongoing and not auto-cancelled, so it survives taps and swipes.
        // setTimeoutAfter removes it after the ring time, for example 45 s gives 45000 ms.
        val nb =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .CALLS,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    caller,
                )
                .setContentText(
                    body,
                )
                .setCategory(
                    NotificationCompat
                        .CATEGORY_CALL,
                )
                .setPriority(
                    NotificationCompat
                        .PRIORITY_MAX,
                )
                .setVisibility(
                    NotificationCompat
                        .VISIBILITY_PUBLIC,
                )
                .setOngoing(
                    true,
                )
                .setAutoCancel(
                    false,
                )
                .setTimeoutAfter(
                    ringSec *
                        1000L,
                )
                // Kilit ekranında tam ekran niyet; gösterilmezse heads-up bildirim.
                .setContentIntent(
                    ringPi,
                )
                .setFullScreenIntent(
                    ringPi,
                    true,
                )
                .setStyle(
                    NotificationCompat
                        .CallStyle
                        .forIncomingCall(
                            callerPerson,
                            declinePi,
                            answerPi,
                        )
                        .setIsVideo(
                            video,
                        ),
                )
                .apply {
                    // The large icon uses the same avatar key as the caller person and is skipped
                    // when no bitmap comes back.
                    avatarBitmap(
                        ctx,
                        data["avatar"],
                    )?.let {
                        setLargeIcon(
                            it,
                        )
                    }
                }
                .build()
        // Zil sesi bildirim kapanana kadar tekrarlansın.
        nb.flags =
            nb.flags or
                // FLAG_INSISTENT is added to the built notification's flags, which makes the alert
                // sound repeat until the notification is cancelled or answered.
                Notification.FLAG_INSISTENT
        // Posting under callId(call) lets cancelCall remove exactly this ringing notification.
        post(
            ctx,
            callId(
                call,
            ),
            nb,
        )
    }

    /**
     * Removes only the ringing notification for the call. A missed-call notice posted under the
     * negated ID stays.
     */
    fun cancelCall(
        ctx: Context,
        call: Int,
    ) {
        NotificationManagerCompat.from(
            ctx,
        ).cancel(
            callId(
                call,
            ),
        )
    }

    /** Grup araması bildirimi; tam ekran çalmaz, sohbete ya da aramaya katılıma götürür. */
    fun showGroupCall(
        ctx: Context,
        data: Map<String, String>,
    ) {
        ensureChannels(
            ctx,
        )
        // The conversation is required, since it sets the notification ID and both target URLs.
        val conv =
            data["conv"]
                ?.toIntOrNull() ?: return
        val video =
            data["kind"] ==
                "video"
        val title =
            data["title"]
                .orEmpty()
                .ifBlank {
                    if (video)
                        "Görüntülü grup araması"
                    else
                        "Sesli grup araması"
                }
        val body =
            data["body"]
                .orEmpty()
                .ifBlank {
                    "Katılmak için dokunun."
                }
        // One notification per conversation, so a new group call in the same conversation replaces
        // the earlier one.
        val id =
            groupCallId(
                conv,
            )
        // The "Katıl" action opens the conversation with "?katil=1". Its request code, id + 1,
        // keeps it apart from the plain content intent.
        val join =
            activityPi(
                ctx,
                id + 1,
                openIntent(
                    ctx,
                    "obsazo://sohbet/$conv?katil=1",
                ),
            )
        // This uses the messages channel instead of the calls channel, so it alerts like a
        // message. It disappears by itself after 15 × 60,000 = 900,000 ms.
        val notification =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .MESSAGES,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    title,
                )
                .setContentText(
                    body,
                )
                .setCategory(
                    NotificationCompat
                        .CATEGORY_CALL,
                )
                .setPriority(
                    NotificationCompat
                        .PRIORITY_HIGH,
                )
                .setAutoCancel(
                    true,
                )
                .setTimeoutAfter(
                    15 *
                        60_000L,
                )
                .setContentIntent(
                    activityPi(
                        ctx,
                        id,
                        openIntent(
                            ctx,
                            "obsazo://sohbet/$conv",
                        ),
                    ),
                )
                .addAction(
                    0,
                    "Katıl",
                    join,
                )
                .apply {
                    // The large icon is the avatar key from the payload and is skipped when none
                    // loads.
                    avatarBitmap(
                        ctx,
                        data["avatar"],
                    )?.let {
                        setLargeIcon(
                            it,
                        )
                    }
                }
                .build()
        // Posting under groupCallId(conv) lets cancelGroupCall remove it.
        post(
            ctx,
            id,
            notification,
        )
    }

    /**
     * Removes the group call notification for the conversation. Conversations that share a
     * remainder share one ID, so the call removes whichever of them was posted last.
     */
    fun cancelGroupCall(
        ctx: Context,
        conv: Int,
    ) {
        NotificationManagerCompat.from(
            ctx,
        ).cancel(
            groupCallId(
                conv,
            ),
        )
    }

    /** Masa çağrısı bildirimi; dokununca garson çağrıları ekranını açar. */
    fun showTableCall(
        ctx: Context,
        data: Map<String, String>,
    ) {
        ensureChannels(
            ctx,
        )
        // Without a numeric call, the ID is 0, so all such table calls share ID 600000 and receive
        // no "Geldim" action.
        val call =
            data["call"]
                ?.toIntOrNull() ?: 0
        val bill =
            data["kind"] ==
                "bill"
        val table =
            data["table"].orEmpty()
        // Example: a bill request at table "5" gives "Hesap istendi · Masa 5". A waiter call
        // without a table gives "Garson çağrısı". This is used only when the title is blank.
        val fallback =
            (if (
                bill
            ) {
                "Hesap istendi"
            } else {
                "Garson çağrısı"
            }) +
                if (
                    table
                        .isNotBlank()
                ) {
                    " · Masa $table"
                } else {
                    ""
                }
        val title =
            data["title"]
                .orEmpty()
                .ifBlank {
                    fallback
                }
        val body =
            data["body"].orEmpty()
        // The same ID is the notification ID and the content-intent request code, and
        // cancelTableCall removes it.
        val id =
            tableCallId(
                call,
            )
        // Table calls use the table channel, stay visible on the lock screen, group under
        // "obsazo.garson" and expire after 900,000 ms.
        val n =
            NotificationCompat.Builder(
                    ctx,
                    channel(
                        ctx,
                        ObsazoSounds.Cat
                            .TABLE,
                    ),
                )
                .setSmallIcon(
                    R.drawable.ic_stat_obsazo,
                )
                .setColor(accent(ctx))
                .setContentTitle(
                    title,
                )
                .setContentText(
                    body,
                )
                .setCategory(
                    NotificationCompat
                        .CATEGORY_EVENT,
                )
                .setPriority(
                    NotificationCompat
                        .PRIORITY_HIGH,
                )
                .setVisibility(
                    NotificationCompat
                        .VISIBILITY_PUBLIC,
                )
                .setAutoCancel(
                    true,
                )
                .setGroup(
                    "obsazo.garson",
                )
                .setTimeoutAfter(
                    15 *
                        60_000L,
                )
                .setContentIntent(
                    activityPi(
                        ctx,
                        id,
                        openIntent(
                            ctx,
                            "obsazo://garson-cagrilari",
                        ),
                    ),
                )
        // The acknowledge action needs a real call ID to send, so it is only added when call is
        // not 0.
        if (
            call != 0
        ) {
            // The broadcast carries the call ID for CallActionReceiver. Its request code, id + 1,
            // keeps it apart from the content intent.
            val pending =
                PendingIntent.getBroadcast(
                    ctx,
                    id + 1,
                    Intent(
                            ctx,
                            CallActionReceiver::class.java,
                        )
                        .apply {
                            action =
                                CallActionReceiver.ACTION_TABLE_ACK
                            putExtra(
                                "call",
                                call,
                            )
                        },
                    PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
            // "Geldim" has no icon and runs in the background through the broadcast.
            n.addAction(
                0,
                "Geldim",
                pending,
            )
        }
        // Posting under tableCallId(call) replaces an earlier notification for the same call.
        post(
            ctx,
            id,
            n.build(),
        )
    }

    /**
     * Cancels by the same remainder-based ID that showTableCall used.
     */
    fun cancelTableCall(
        ctx: Context,
        call: Int,
    ) {
        NotificationManagerCompat.from(
            ctx,
        ).cancel(
            tableCallId(
                call,
            ),
        )
    }

    /** Cevapsız arama bildirimi; dokununca ilgili sohbeti açar. */
    fun showMissedCall(
        ctx: Context,
        data: Map<String, String>,
    ) {
        // A missing or non-numeric call ID means nothing is shown.
        val call =
            data["call"]
                ?.toIntOrNull() ?: return
        val conv =
            data["conv"]
                ?.toIntOrNull() ?: 0
        // The negated callId keeps the missed-call notification apart from every ringing one, so
        // neither a later call's notice nor cancelCall replaces or removes it.
        showSimple(
            ctx,
            -callId(
                call,
            ),
            data["title"]
                .orEmpty()
                .ifBlank {
                    "Cevapsız arama"
                },
            data["body"]
                .orEmpty()
                .ifBlank {
                    "Obsazo"
                },
            "obsazo://sohbet/$conv",
        )
    }

    /**
     * Builds, but does not post, the notification for a call in progress. CallStyle's hang-up
     * button sends ACTION_HANGUP to CallActionReceiver with no extras, and a tap opens the given
     * URL. The caller decides the ID to post or show it under.
     */
    fun ongoing(
        ctx: Context,
        title: String,
        text: String,
        url: String,
    ): Notification {
        ensureChannels(
            ctx,
        )
        // The hang-up broadcast carries no call ID, so the receiver cannot tell which call it is
        // for from this intent.
        val hang =
            PendingIntent.getBroadcast(
                ctx,
                ONGOING_ID,
                Intent(
                        ctx,
                        CallActionReceiver::class.java,
                    )
                    .apply {
                        action =
                            CallActionReceiver.ACTION_HANGUP
                    },
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // The person shown in CallStyle is named after the title; no avatar is loaded here.
        val person =
            Person.Builder()
                .setName(
                    title,
                )
                .build()
        // The low-importance CH_ONGOING channel keeps this notification quiet while it is visible.
        return NotificationCompat.Builder(
                ctx,
                CH_ONGOING,
            )
            .setSmallIcon(
                R.drawable.ic_stat_obsazo,
            )
            .setColor(accent(ctx))
            .setContentTitle(
                title,
            )
            .setContentText(
                text,
            )
            .setOngoing(
                true,
            )
            .setCategory(
                NotificationCompat
                    .CATEGORY_CALL,
            )
            .setContentIntent(
                activityPi(
                    ctx,
                    ONGOING_ID,
                    openIntent(
                        ctx,
                        url,
                    ),
                ),
            )
            .setStyle(
                NotificationCompat
                    .CallStyle
                    .forOngoingCall(
                        person,
                        hang,
                    ),
            )
            .build()
    }

    /**
     * Every activity PendingIntent here is immutable and replaces the extras of a matching earlier
     * one. Callers pass the notification ID, or a small offset from it, as the request code so
     * that their intents stay apart.
     */
    private fun activityPi(
        ctx: Context,
        code: Int,
        intent: Intent,
    ): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Bildirim kanallarını bir kez (ya da force ile yeniden) kurar. */
    fun ensureChannels(
        ctx: Context,
        force: Boolean =
            false,
    ) {
        // Notification channels exist only from Android 8 (API 26) on; below that there is nothing
        // to create.
        if (
            Build.VERSION
                .SDK_INT <
            Build.VERSION_CODES
                .O
        ) {
            return
        }
        // After one successful run, later calls return here unless force is set.
        if (channelsReady && !force) return
        // If the manager is unavailable, the method returns without setting channelsReady, so the
        // next call tries again.
        val mgr =
            ctx.getSystemService(
                NotificationManager::class.java,
            ) ?: return
        // Ses kategorilerinin kanalları ObsazoSounds tarafından kurulur.
        ObsazoSounds
            .ensureCategoryChannels(
                ctx,
                mgr,
            )
        // Each channel is created only if missing, so settings the user has changed on an existing
        // channel are left as they are.
        if (
            mgr.getNotificationChannel(
                CH_ONGOING,
            ) ==
            null
        ) {
            mgr.createNotificationChannel(
                NotificationChannel(
                        CH_ONGOING,
                        "Süren arama",
                        NotificationManager
                            .IMPORTANCE_LOW,
                    )
                    .apply {
                        description =
                            "Arama sürerken görünen bildirim"
                        setSound(
                            null,
                            null,
                        )
                        enableVibration(
                            false,
                        )
                    },
            )
        }
        // The general channel is checked the same way, independently of the ongoing one.
        if (
            mgr.getNotificationChannel(
                CH_GENERAL,
            ) ==
            null
        ) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CH_GENERAL,
                    "Genel",
                    NotificationManager
                        .IMPORTANCE_DEFAULT,
                )
                    .apply {
                        description =
                            "İndirilen dosyalar ve diğer bilgiler"
                    },
            )
        }
        // The flag is set only after all channels are in place, including the sound categories.
        channelsReady =
            true
    }

    /**
     * All posts here go through this method. notify replaces any existing notification with the
     * same ID.
     */
    private fun post(
        ctx: Context,
        id: Int,
        n: Notification,
    ) {
        // When the notification permission is missing, notify throws SecurityException. The
        // notification is then dropped silently and the caller continues.
        try {
            NotificationManagerCompat.from(
                ctx,
            ).notify(
                id,
                n,
            )
        } catch (
            _: SecurityException,
        ) {
            /* izin kapandı */
        }
    }

    @Volatile
    private var
        channelsReady =
        false

    /**
     * Every notification built here uses the app's accent color as its tint.
     */
    private fun accent(ctx: Context): Int =
        ContextCompat.getColor(
            ctx,
            R.color.obsazo_accent,
        )
}
