/*
 * Pairs the cells of an old and a new notebook through a longest common subsequence of their keys.
 * It then emits one operation per cell, in display order, for a side-by-side diff.
 */
package ru.sydevex.jupyter.ipynb

/**
 * Выравнивание ячеек двух тетрадей для side-by-side дифа. LCS по
 * [DiffCell.key]: общие — Unchanged/Modified, остальные — Removed/Added.
 */
object CellAligner {
    fun align(old: List<DiffCell>, new: List<DiffCell>): List<CellDiffOp> {
        val n = old.size
        val m = new.size
        // dp[i][j] holds the LCS length of old[i..] and new[j..]; the extra zero row and column
        // stand for empty suffixes.
        val dp = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                dp[i][j] = if (old[i].key == new[j].key) dp[i + 1][j + 1] + 1
                else maxOf(dp[i + 1][j], dp[i][j + 1])
            }
        }
        val ops = mutableListOf<CellDiffOp>()
        var i = 0
        var j = 0
        while (i < n && j < m) {
            if (old[i].key == new[j].key) {
                // A matching key alone pairs two cells, while type and source decide between
                // Unchanged and Modified.
                ops += if (old[i].type == new[j].type && old[i].source == new[j].source) {
                    CellDiffOp.Unchanged(i, j)
                } else {
                    CellDiffOp.Modified(i, j)
                }
                i++
                j++
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                ops += CellDiffOp.Removed(i++)
            } else {
                ops += CellDiffOp.Added(j++)
            }
        }
        while (i < n) ops += CellDiffOp.Removed(i++)
        while (j < m) ops += CellDiffOp.Added(j++)
        return ops
    }
}
