/*
 * Pairs an export's outcome code with the written file's path, which the exporter fills in only
 * for CODE_OK.
 */
package com.pribelio.function.export

/**
 * How an export ended: CODE_OK with the file at path, CODE_CANCELLED, or CODE_FAILED.
 */
class ExportResult(val code: Int, val path: String?) {

    companion object {
        const val CODE_OK = 0
        const val CODE_FAILED = -1
        const val CODE_CANCELLED = -2
    }
}
