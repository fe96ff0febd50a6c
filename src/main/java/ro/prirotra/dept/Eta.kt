/*
 * Holds an estimate's whole minutes together with its by and label text.
 */
package ro.prirotra.dept

data class Eta(val minutes: Int, val by: String, val label: String)
