/*
 * Keeps header pairs in insertion order, duplicates included; value() returns the first pair whose
 * name matches without regard to case, or null.
 */
package info.galranix.asynk.http

class Headers {
  internal val list = mutableListOf<Pair<String, String>>()
  fun add(name: String, value: String) { list.add(name to value) }
  fun value(name: String) = list.firstOrNull { it.first.equals(name, true) }?.second
}
