package com.quanezo.app

/**
 * Bundles the arguments for runWithOptions into a Runnable; the six Boolean flags are positional,
 * so their order must match that method's parameters.
 */
class OptionsRunnable(
    val activity: MainActivity,
    val s: String,
    val s1: String,
    val s2: String,
    val s3: String,
    val d: Double,
    val z: Boolean,
    val z1: Boolean,
    val z2: Boolean,
    val z3: Boolean,
    val z4: Boolean,
    val z5: Boolean,
    val s4: String,
    val s5: String,
    val activity1: MainActivity
) : Runnable {

    override fun run() {
        MainActivity.runWithOptions(
            this.activity,
            this.s,
            this.s1,
            this.s2,
            this.s3,
            this.d,
            this.z,
            this.z1,
            this.z2,
            this.z3,
            this.z4,
            this.z5,
            this.s4,
            this.s5,
            this.activity1
        )
    }
}
