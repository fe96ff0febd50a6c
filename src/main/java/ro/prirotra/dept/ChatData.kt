/*
 * Pairs one alert card with the chat messages that go with it.
 */
package ro.prirotra.dept

data class ChatData(val card: Card, val messages: List<Msg>)
