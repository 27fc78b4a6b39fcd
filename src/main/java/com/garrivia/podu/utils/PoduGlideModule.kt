package com.garrivia.podu.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Lets Glide's annotation processor generate GlideApp, which loadImageFromUrl uses. */
@GlideModule
class PoduGlideModule : AppGlideModule()
