/*
 * Holds one immutable plan step: its id, title, instruction and reply.
 */
package ralvelin.mobile.assistant.model

data class PlanStep(val id: String, val title: String, val instruction: String, val reply: String)
