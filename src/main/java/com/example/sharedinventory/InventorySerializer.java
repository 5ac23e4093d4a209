/*
 * Converts a class_1799 array to a Base64 string of class_2507 output and back, and provides the
 * comparison and copy helpers used for change detection. serialize writes one class_2487 per slot
 * index carrying a Slot number, adds item data only for non-empty entries, and stores the list
 * under Items together with a Size value. deserialize returns an array of the size the caller asks
 * for, filled with class_1799.field_8037 first, so any slot that is missing, out of range or
 * unreadable keeps that value. areEqual, copyStacks and copyFromList treat null elements as
 * field_8037.
 */
package com.example.sharedinventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * インベントリをNBTを使ってBase64文字列にシリアライズ/デシリアライズするクラス
 *
 * Minecraftのインベントリを直接DBに保存するためのユーティリティ
 * NBT（Named Binary Tag）形式を使うことで、アイテムの全情報を保持できる
 *
 * 例: ダイヤの剣を保存すると、エンチャントやカスタム名も保持される
 */
public class InventorySerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("shared-inventory");

    /**
     * ItemStack配列をBase64文字列にシリアライズする
     *
     * @param stacks アイテムスタックの配列
     * @return Base64エンコードされたNBTデータ
     */
    public static String serialize(class_1799[] stacks) {
        // Any exception is logged and turned into null; the callers in PlayerDataManager skip the
        // save when they get null.
        try {
            // NBTリストを作成（各アイテムをNBTCompoundとして保存）
            class_2499 nbtList = new class_2499();

            // Every slot gets a compound, even an empty one, so the list length equals
            // stacks.length; 41 slots give 41 entries.
            for (int i = 0; i < stacks.length; i++) {
                class_2487 itemTag = new class_2487();
                // スロット番号を記録
                itemTag.method_10569("Slot", i);
                // アイテムが存在する場合のみシリアライズ
                if (stacks[i] != null && !stacks[i].method_7960()) {
                    // method_7953 receives the tag that already holds Slot, so the item's keys are
                    // written next to it.
                    stacks[i].method_7953(itemTag);
                }
                nbtList.add(itemTag);
            }

            // 全体のNBTコンパウンドを作成
            class_2487 root = new class_2487();
            root.method_10566("Items", nbtList);
            // deserialize never reads Size; the caller passes the expected size instead.
            root.method_10569("Size", stacks.length);

            // NBT形式ストリームに書き込む
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            class_2507.method_10634(root, baos);

            // Base64にエンコードして返す
            return Base64.getEncoder().encodeToString(baos.toByteArray());

        } catch (Exception e) {
            LOGGER.error("[SharedInventory] インベントリのシリアライズに失敗しました", e);
            return null;
        }
    }

    /**
     * ItemStackリストをBase64文字列にシリアライズする
     *
     * @param inventory インベントリ（DefaultedList等）
     * @return Base64エンコードされたNBTデータ
     */
    public static String serialize(class_2371<class_1799> inventory) {
        // Only references are copied here, which is enough because serialize only reads the
        // elements.
        class_1799[] stacks = new class_1799[inventory.size()];
        for (int i = 0; i < inventory.size(); i++) {
            stacks[i] = inventory.get(i);
        }
        return serialize(stacks);
    }

    /**
     * Base64文字列をItemStack配列にデシリアライズする
     *
     * @param base64 Base64エンコードされたNBTデータ
     * @param size   期待するスロット数
     * @return ItemStack配列（失敗時は空のスタック）
     */
    public static class_1799[] deserialize(String base64, int size) {
        // 指定サイズのArray（全スロットを空のItemStackで初期化）
        class_1799[] result = new class_1799[size];
        // Pre-filling means the returned array never holds null, even when decoding fails.
        for (int i = 0; i < size; i++) {
            result[i] = class_1799.field_8037;
        }

        // Null or empty input returns the pre-filled array of field_8037.
        if (base64 == null || base64.isEmpty()) {
            return result;
        }

        try {
            // Base64をデコードしてNBTを読み込む
            byte[] bytes = Base64.getDecoder().decode(base64);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            // Bad Base64 and read errors both go to the catch. If the loop fails partway, the
            // slots filled before the failure keep their values and the rest stay field_8037.
            class_2487 root = class_2507.method_10629(bais);

            // アイテムリストを取り出す
            class_2499 nbtList = root.method_10554("Items", 10); // 10 = NbtCompound type

            // 各スロットのアイテムを復元
            for (int i = 0; i < nbtList.size(); i++) {
                class_2487 itemTag = nbtList.method_10602(i);
                int slot = itemTag.method_10550("Slot");
                // Slots outside 0 to size-1 are dropped. For example, a 41-slot record read with
                // size 27 keeps only slots 0 to 26.
                if (slot >= 0 && slot < size) {
                    // ItemStackをNBTから復元
                    if (itemTag.method_10545("id")) {
                        // Only a compound with an id key is decoded. One holding only Slot, as
                        // serialize writes for empty slots, becomes field_8037.
                        result[slot] = class_1799.method_7915(itemTag);
                    } else {
                        result[slot] = class_1799.field_8037;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("[SharedInventory] インベントリのデシリアライズに失敗しました", e);
        }

        return result;
    }

    /**
     * 2つのItemStack配列が等しいかどうかを比較する（変更検出用）
     *
     * @param a 配列A
     * @param b 配列B
     * @return 等しければtrue
     */
    public static boolean areEqual(class_1799[] a, class_1799[] b) {
        // Two null arrays count as equal, but one null and one non-null do not.
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.length != b.length) return false;

        for (int i = 0; i < a.length; i++) {
            // A null element compares as field_8037, so a null and field_8037 in the same slot are
            // checked through method_7973 like any other pair.
            class_1799 stackA = a[i] == null ? class_1799.field_8037 : a[i];
            class_1799 stackB = b[i] == null ? class_1799.field_8037 : b[i];

            // ItemStackの等値比較（アイテムタイプ・数量・NBT全てを比較）
            if (!class_1799.method_7973(stackA, stackB)) {
                // Stops at the first slot that differs.
                return false;
            }
        }
        return true;
    }

    /**
     * ItemStack配列のディープコピーを作成する
     *
     * @param source コピー元
     * @return コピーされた配列
     */
    public static class_1799[] copyStacks(class_1799[] source) {
        if (source == null) return null;
        class_1799[] copy = new class_1799[source.length];
        for (int i = 0; i < source.length; i++) {
            // Each non-null element becomes the result of method_7972 instead of the same
            // reference, and null becomes field_8037, so the copy holds no nulls.
            copy[i] = (source[i] == null)
                    ? class_1799.field_8037
                    : source[i].method_7972();
        }
        return copy;
    }

    /**
     * DefaultedList<ItemStack>のディープコピーをItemStack配列に変換する
     *
     * @param source コピー元インベントリ
     * @return コピーされた配列
     */
    public static class_1799[] copyFromList(class_2371<class_1799> source) {
        // Works like copyStacks but reads from a class_2371. The list itself is not checked for
        // null.
        class_1799[] copy = new class_1799[source.size()];
        for (int i = 0; i < source.size(); i++) {
            class_1799 stack = source.get(i);
            copy[i] = (stack == null)
                    ? class_1799.field_8037
                    : stack.method_7972();
        }
        return copy;
    }
}
