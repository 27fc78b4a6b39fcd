/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.garrivia.podu.data.models.states

class CustomAudioAdExternalSyntheticBackport0
