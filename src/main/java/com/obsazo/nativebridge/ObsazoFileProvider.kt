package com.obsazo.nativebridge

import androidx.core.content.FileProvider

// Dosyalar için content URI sağlayıcısı.
class ObsazoFileProvider : FileProvider()
