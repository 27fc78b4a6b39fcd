/*
 * Holds either a Facebook token or email-and-password credentials, with isFacebook marking which
 * applies.
 */
package com.garrivia.podu.data.models

data class InvalidateUserInfo(
  val isFacebook: Boolean,
  val fbToken: String,
  val password: String,
  val email: String
)
