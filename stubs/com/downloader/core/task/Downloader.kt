// Stand-in for com.downloader.core.task.Downloader (no registry serves it). The first commit only
// names it as the type of a field that is never assigned, so it has no members.
package com.downloader.core.task

class Downloader
