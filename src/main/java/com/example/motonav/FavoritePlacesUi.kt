/*
 * Shows the dialogs for adding, renaming, deleting and choosing favourite destinations, while
 * FavoritePlaces does all storage. manage lists the stored places. Picking one either hands it to
 * navigate or reopens save with that place's data. save then finds the existing entry by
 * coordinates and switches to rename mode. The changed callback runs only after a store call
 * succeeds, so callers refresh only on real changes.
 */
package com.example.motonav

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object FavoritePlacesUi {
    // 收藏（已收藏则为改名）
    fun save(a: Activity, name: String, addr: String, lat: Double, lng: Double, changed: () -> Unit = {}) {
        // The lookup is by coordinates, not name. A match turns the dialog into rename mode,
        // prefills the stored name and adds a delete button.
        val old = FavoritePlaces.find(a, lat, lng)
        val input = EditText(a).apply {
            setSingleLine(); setText(old?.name ?: name); selectAll()
            setPadding(32, 24, 32, 24)
        }
        // The positive button gets a null listener here. Its real handler is attached in the show
        // listener, so a failed save can keep the dialog open.
        val b = AlertDialog.Builder(a)
            .setTitle(if (old == null) "收藏到常用目的地" else "修改常用目的地")
            .setView(input).setPositiveButton("保存", null).setNegativeButton("取消", null)
        if (old != null) {
            // Deleting needs a second confirmation dialog. If remove throws, its message is
            // toasted and changed is not called.
            b.setNeutralButton("删除") { _, _ ->
                androidx.appcompat.app.AlertDialog.Builder(a).setTitle("删除 ${old.name}？")
                    .setPositiveButton("删除") { _, _ ->
                        runCatching { FavoritePlaces.remove(a, old.id) }
                            .onSuccess { changed() }.onFailure { toast(a, it.message) }
                    }.setNegativeButton("取消", null).show()
            }
        }
        val d = b.create()
        d.setOnShowListener {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Any exception from FavoritePlaces.save becomes the input's error text, falling
                // back when the message is null. Only success dismisses the dialog.
                runCatching { FavoritePlaces.save(a, input.text.toString(), addr, lat, lng) }
                    .onSuccess { changed(); d.dismiss(); toast(a, "已保存到常用目的地") }
                    .onFailure { input.error = it.message ?: "保存失败" }
            }
        }
        d.show()
    }

    // 管理列表：点击某项 → 选择规划路线或改名 / 删除
    fun manage(a: Activity, changed: () -> Unit, navigate: (FavoritePlace) -> Unit) {
        // Items are loaded once, so the index i picked below points into this snapshot.
        val items = FavoritePlaces.load(a)
        // With nothing stored, only a hint toast appears and no dialog opens.
        if (items.isEmpty()) {
            toast(a, "在路线规划页点「收藏到常用目的地」即可添加"); return
        }
        AlertDialog.Builder(a)
            .setTitle("常用目的地（${items.size}/50）")
            .setItems(items.map { it.name }.toTypedArray()) { _, i ->
                val p = items[i]
                AlertDialog.Builder(a).setTitle(p.name)
                    .setItems(arrayOf("规划路线", "改名 / 删除")) { _, w ->
                        if (w == 0) navigate(p) else save(a, p.name, p.addr, p.lat, p.lng, changed)
                    }.setNegativeButton("取消", null).show()
            }
            .setNegativeButton("关闭", null).show()
    }

    /**
     * A null message falls back to a generic failure text.
     */
    private fun toast(c: Context, s: String?) =
        Toast.makeText(c, s ?: "操作失败", Toast.LENGTH_LONG).show()
}
