/*
 * Downloads an update package into a cache folder, checks it against a SHA-256 digest, and opens
 * it in the system installer only after its package name and signer match the running app. The
 * download path goes from download through a retry loop around fetch, then sha, then a rename from
 * the .part file to the final file. The install path goes from install through inspect, which
 * reads the archive and the installed app with archiveInfo, installedInfo, signers and code. The
 * shared flags running and cancelled link the paths: download owns running, cancel sets cancelled,
 * and fetch polls it on each read.
 */
package com.obsazo.nativebridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Uygulama içinden güncelleme indirip kurar. İndirme; SHA-256 doğrulaması,
 * parça-parça (Range) devam ettirme, otomatik yeniden deneme ve yalnız tek
 * seferde bir kez çalışacak şekilde korunur. Kurulumdan önce paket kimliği
 * ve imza, kurulu sürümle doğrulanır — ne indirme adresine ne de
 * pakete körü körüne güvenilir.
 */
object ObsazoUpdater {

    /** İndirmeye etiketli hata; [code] sabit hata kategorisidir. */
    class UpdateException(val code: String, message: String) : Exception(message)

    /**
     * mkdirs runs on every call and its result is ignored, so each caller gets the folder whether
     * or not it already existed.
     */
    private fun dir(ctx: Context): File =
        File(ctx.cacheDir, "guncelleme").apply { mkdirs() }

    /**
     * This is set only inside download's lock and cleared in its finally block, and it is volatile
     * so clear and other threads read the current value.
     */
    @Volatile
    var running: Boolean = false
        private set

    /**
     * download resets this to false at its start, so a cancel issued before a download begins has
     * no effect on that download.
     */
    @Volatile
    private var cancelled: Boolean = false

    /** Devam eden indirmeyi istemcinin isteğiyle durdur. */
    fun cancel() { cancelled = true }

    /** İndirme sürmüyorsa önbellekteki kurulum dosyalarını siler. */
    fun clear(ctx: Context) {
        // The folder is not emptied while a download runs, so the .part file being written is left
        // alone.
        if (!running) dir(ctx).listFiles()?.forEach { it.delete() }
    }

    private fun sha(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use {
            // The file is read in 256 KiB chunks until read returns -1.
            val b = ByteArray(256 * 1024); var n: Int
            while (it.read(b).also { n = it } >= 0) d.update(b, 0, n)
        }
        // Each byte is formatted as two lowercase hex digits, giving 64 characters that compare
        // directly with the normalised hash in download.
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /** Tek tur indirme (Range ile kaldığı yerden). */
    private fun fetch(
        url: String, part: File, expectedTotal: Long, onProgress: (Long, Long) -> Unit
    ) {
        var start = if (part.exists()) part.length() else 0L
        // The part is discarded when the expected size is known and the part already reaches it.
        // For example, with an expected 1000 bytes and a 1000-byte part, start becomes 0.
        if (expectedTotal in 1..start) { part.delete(); start = 0L }
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/vnd.android.package-archive, */*")
            // Identity encoding keeps the received byte counts and Range offsets equal to the
            // bytes stored on disk.
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")
            val code = conn.responseCode
            // This throws a plain IOException rather than UpdateException, so download's loop
            // retries from zero after the part is deleted.
            if (code == 416) { part.delete(); throw IOException("416") }
            // A 200 reply to a Range request is treated as a full body, so the part is overwritten
            // instead of appended to.
            val partial = code == 206 && start > 0
            // UpdateException is rethrown by download without a retry.
            if (code != 200 && code != 206) throw UpdateException("HTTP_$code", "Sunucu yanıtı: $code")
            val base = if (partial) start else 0L
            // With no expected size, a 206 reply's length covers only the remaining bytes, so the
            // resume offset is added. For example, start 400 plus 600 gives 1000. The value is -1
            // when the length is unknown.
            val total = if (expectedTotal > 0) expectedTotal
                else if (conn.contentLengthLong > 0) base + conn.contentLengthLong else -1L
            conn.inputStream.use { input ->
                FileOutputStream(part, partial).use { out ->
                    val buf = ByteArray(64 * 1024); var done = base; var n: Int
                    var lastNotify = 0L
                    onProgress(done, total)
                    while (true) {
                        // Cancel is checked before every read and surfaces as an UpdateException,
                        // so the retry loop does not retry it.
                        if (cancelled) throw UpdateException("CANCELLED", "İndirme durduruldu")
                        n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        val now = System.currentTimeMillis()
                        // Progress is reported at most about once every 120 ms, and the calls
                        // before and after the loop report the first and last values.
                        if (now - lastNotify > 120) { lastNotify = now; onProgress(done, total) }
                    }
                    onProgress(done, total)
                }
            }
        } finally { conn.disconnect() }
    }

    /**
     * Paketi indirir, SHA-256 ile doğrular, önbelleğe yazar ve dosyayı döndürür.
     * Önbellekte geçerli olan aynı sürüm yeniden indirilmez. Bütünlük
     * doğrulamasını geçemeyen dosya silinir.
     */
    fun download(
        ctx: Context, url: String, sha256: String, expectedSize: Long, onProgress: (Long, Long) -> Unit
    ): File {
        // This is an early check without the lock; the check inside the lock decides.
        if (running) {
            throw UpdateException("BUSY", "İndirme zaten sürüyor")
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw UpdateException("BAD_URL", "Adres geçersiz")
        }
        // The hash is lowercased and trimmed, then must be exactly 64 hex digits.
        val want = sha256.lowercase().trim()
        if (!want.matches(Regex("^[0-9a-f]{64}$"))) {
            throw UpdateException("BAD_HASH", "Doğrulama özeti eksik")
        }
        // The flag is tested and set under one lock, so of two calls that both passed the check
        // above only one goes on. It is cleared in finally, so any exit, including an exception,
        // lets the next download start and lets clear run.
        synchronized(this) {
            if (running) throw UpdateException("BUSY", "İndirme zaten sürüyor")
            running = true
        }
        cancelled = false
        try {
            val folder = dir(ctx)
            // The file name uses the first 16 hex digits of the hash, so each build has its own
            // file and .part name.
            val out = File(folder, "obsazo-${want.take(16)}.apk")
            // A cached file is reused only when its full digest matches, and progress then reports
            // it as complete.
            if (out.exists() && sha(out) == want) {
                onProgress(out.length(), out.length()); return out
            }
            // This removes every file that does not belong to this hash, such as older builds and
            // their parts, and keeps this build's .part so it can resume.
            folder.listFiles()?.forEach { if (!it.name.startsWith("obsazo-${want.take(16)}")) it.delete() }
            val part = File(folder, out.name + ".part")
            // A full-size part with the right hash is promoted without network access. If the
            // rename fails, fetch sees that the part reaches the expected size and restarts it.
            if (expectedSize > 0 && part.exists() && part.length() == expectedSize && sha(part) == want) {
                if (part.renameTo(out)) { onProgress(out.length(), out.length()); return out }
            }
            // There are up to four attempts, each resuming from the current part length, with
            // waits of 1.5 s, 3 s and 4.5 s between them.
            for (attempt in 1..4) {
                try {
                    fetch(url, part, expectedSize, onProgress)
                    break
                } catch (e: UpdateException) {
                    throw e
                } catch (e: Exception) {
                    if (attempt == 4 || cancelled) throw UpdateException(
                        "NETWORK", "İndirme yarıda kaldı: ${e.message ?: "bağlantı hatası"}"
                    )
                    Thread.sleep(1500L * attempt)
                }
            }
            // This covers a cancel that arrives after fetch's last read.
            if (cancelled) throw UpdateException("CANCELLED", "İndirme durduruldu")
            if (sha(part) != want) {
                // A part that fails the check is deleted so the next call does not resume from bad
                // bytes.
                part.delete()
                throw UpdateException("HASH_MISMATCH", "İndirilen dosya doğrulanamadı (bozuk ya da eksik). Yeniden deneyin.")
            }
            // Any existing final file has already failed the digest check above, so it is removed
            // before the rename.
            if (out.exists()) out.delete()
            if (!part.renameTo(out)) throw UpdateException("IO", "Dosya kaydedilemedi")
            return out
        } finally { running = false }
    }

    // ── Arşiv incelemesi ve kurulum ──────────────────────────────────────

    @Suppress("DEPRECATION")
    private fun pmFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    /**
     * On API 33 and above the PackageInfoFlags overload is used, otherwise the int overload; the
     * result is null when the archive cannot be parsed.
     */
    private fun archiveInfo(pm: PackageManager, path: String): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(pmFlags().toLong()))
        else pm.getPackageArchiveInfo(path, pmFlags())

    /**
     * Any failure yields null, which gives an empty signer set and therefore a sameSigner value of
     * false.
     */
    private fun installedInfo(ctx: Context): PackageInfo? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(pmFlags().toLong()))
        else ctx.packageManager.getPackageInfo(ctx.packageName, pmFlags())
    } catch (e: Throwable) { null }

    private fun signers(p: PackageInfo?): Set<String> {
        p ?: return emptySet()
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = p.signingInfo ?: return emptySet()
            // With several signers the current signers are compared; otherwise the certificate
            // history is compared, so sharing any past certificate counts as a match.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else { @Suppress("DEPRECATION") p.signatures }
        return sigs?.map {
            it.toByteArray().let { b -> MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { c -> "%02x".format(c) } }
        }?.toSet() ?: emptySet()
    }

    /**
     * The value is -1 when no info is available, and the long version code is used from API 28.
     */
    private fun code(p: PackageInfo?): Long =
        if (p == null) -1L else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()

    /**
     * Arşivin paket kimliği, sürümü ve İMZASINI çalışan uygulamayla karşılaştırır.
     */
    fun inspect(ctx: Context, file: File): Map<String, Any?> {
        val pm = ctx.packageManager
        val apk = archiveInfo(pm, file.absolutePath)
        val cur = installedInfo(ctx)
        // sameSigner needs the archive to have at least one signer digest that is also present
        // among the installed app's digests.
        val a = signers(apk); val b = signers(cur)
        return mapOf(
            "packageName" to apk?.packageName,
            "versionName" to apk?.versionName,
            "versionCode" to code(apk).toDouble(),
            "installedCode" to code(cur).toDouble(),
            "sameSigner" to (a.isNotEmpty() && a.intersect(b).isNotEmpty()),
        )
    }

    /**
     * Before API 26 there is no per-app install permission, so this returns true.
     */
    fun canInstall(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.packageManager.canRequestPackageInstalls() else true

    /** Bilinmeyen kaynaktan kurulum izni verme ekranını açar. */
    fun permissionIntent(ctx: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            /**
             * This opens the per-app setting for this package; older versions open the general
             * security settings.
             */
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        else Intent(Settings.ACTION_SECURITY_SETTINGS)

    /**
     * Doğrulanmış arşivi sistem kurucusunda açar.
     */
    fun install(ctx: Context, file: File, start: (Intent) -> Unit) {
        if (!file.exists()) throw UpdateException("NO_FILE", "Güncelleme dosyası bulunamadı; yeniden indirin")
        if (!canInstall(ctx)) throw UpdateException("NEEDS_PERMISSION", "Obsazo'nın uygulama yüklemesine izin verin")
        // Only the package name and signer are checked here; the version codes that inspect
        // returns are not compared.
        val info = inspect(ctx, file)
        if (info["packageName"] != ctx.packageName) throw UpdateException("WRONG_PACKAGE", "Dosya Obsazo uygulaması değil")
        if (info["sameSigner"] != true) throw UpdateException("WRONG_SIGNER", "Dosya Obsazo'nın imzasını taşımıyor; kurulmadı")
        // The file is shared through a FileProvider content URI, with the authority formed from
        // the package name plus the suffix.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".zetuyafiles", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the URI, and NEW_TASK allows launching from a
            // context that is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The caller decides how the intent is started.
        start(intent)
    }
}
