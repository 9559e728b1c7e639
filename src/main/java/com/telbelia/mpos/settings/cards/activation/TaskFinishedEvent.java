package com.telbelia.mpos.settings.cards.activation;

/**
 * Tells the activation fragment that a task has finished and its dialog can close. It carries no
 * data.
 */
class TaskFinishedEvent {
}
