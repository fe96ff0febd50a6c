/*
 * Holds the server address login falls back to when none is given.
 */
@file:JvmName("ApiKt")

package ro.prirotra.dept

const val DEFAULT_SERVER = "https://api.dept.example"
