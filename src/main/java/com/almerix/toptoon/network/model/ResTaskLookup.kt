package com.almerix.toptoon.network.model

/**
 * Answer of api/taskLookup: where the main web view goes once the task is done.
 */
data class ResTaskLookup(val redirect_url: String?)
