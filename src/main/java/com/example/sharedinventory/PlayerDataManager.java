/*
 * Keeps each player's inventory, ender chest and experience in step with the database through
 * DatabaseManager and InventorySerializer. onPlayerJoin loads each enabled kind and applies it to
 * the player, then takeSnapshot records the resulting state. onServerTick compares every online
 * player against those snapshots and writes a kind when it differs or when the save interval comes
 * round. onPlayerLeave saves the player and drops the snapshots. The three snapshot maps also act
 * as a gate: a kind is saved only if it has a snapshot, so a join must finish before anything for
 * that player is written. All state is kept in plain HashMaps and a counter, with no locking.
 */
package com.example.sharedinventory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2748;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * プレイヤーのインベントリとエンダーチェストをDBと同期するメインロジック
 *
 * 同期ロジックの概要:
 * 1. ログイン時: DBからデータをロードしてプレイヤーに適用
 * 2. ゲーム中: 毎ティックの変更検出 + 定期保存
 * 3. ログアウト時: DBに保存
 *
 * キャッシュ戦略:
 * - スナップショット (inventorySnapshots など) で前回の状態を保持
 * - 現在の状態と比較して変化があれば保存
 * - これによりDBへの不要な書き込みを防ぐ
 */
public class PlayerDataManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("shared-inventory");

    private final DatabaseManager dbManager;
    private final SharedInventoryConfig config;

    // プレイヤーのインベントリ/エンダーチェストの前回スナップショット
    // キー: プレイヤーUUID
    private final Map<UUID, class_1799[]> inventorySnapshots = new HashMap<>();
    /**
     * An entry is created in takeSnapshot, replaced after each change-driven save and removed on
     * leave; while it is absent, that kind is never saved for the player.
     */
    private final Map<UUID, class_1799[]> enderChestSnapshots = new HashMap<>();
    // 経験値スナップショット [totalExp, level, expProgress*1000000]
    private final Map<UUID, int[]> experienceSnapshots = new HashMap<>();

    // ティックカウンター（定期保存用）
    private int tickCounter = 0;

    public PlayerDataManager(DatabaseManager dbManager, SharedInventoryConfig config) {
        this.dbManager = dbManager;
        this.config = config;
    }

    // ==================== プレイヤー参加時 ====================

    /**
     * プレイヤーがサーバーに参加した時に呼ばれる
     * DBからデータをロードしてインベントリに適用する
     */
    public void onPlayerJoin(class_3222 player) {
        // The string form of the UUID is the database key, and its 36 characters fit VARCHAR(36).
        UUID uuid = player.method_5667();
        String uuidStr = uuid.toString();
        String name = player.method_5477().getString();

        LOGGER.info("[SharedInventory] {} ({}) が参加。DBからデータをロードしています...",
                name, uuidStr);

        // インベントリのロード
        if (config.isSyncInventory()) {
            String data = dbManager.loadInventory(uuidStr);
            // Null means a new player, whose current contents are kept and become the baseline. A
            // failed read throws before the snapshot below, so nothing of this player is saved.
            if (data != null) {
                // メインインベントリ(36) + 防具(4) + オフハンド(1) = 41スロット
                class_1799[] stacks = InventorySerializer.deserialize(data, 41);
                // deserialize always returns 41 entries. applyInventoryToPlayer maps them to main,
                // armor and offhand using the lists' live sizes, which is the same order
                // getCurrentInventory reads them in.
                applyInventoryToPlayer(player, stacks);
                LOGGER.debug("[SharedInventory] {} のインベントリをロードしました", name);
            } else {
                LOGGER.debug("[SharedInventory] {} のインベントリデータはDBに存在しません (新規)", name);
            }
        }

        // エンダーチェストのロード
        if (config.isSyncEnderChest()) {
            // A failed read here also throws, possibly after the inventory has already been
            // applied, and then no snapshot is taken for any kind.
            String data = dbManager.loadEnderChest(uuidStr);
            if (data != null) {
                // The size comes from the player's own container, so stored slots beyond it are
                // dropped by deserialize.
                int size = player.method_7274().method_5439(); // エンダーチェストのサイズ (27)
                class_1799[] stacks = InventorySerializer.deserialize(data, size);
                applyEnderChestToPlayer(player, stacks);
                LOGGER.debug("[SharedInventory] {} のエンダーチェストをロードしました", name);
            }
        }

        // 経験値のロード
        if (config.isSyncExperience()) {
            // Null covers both no row and an unparseable string; in either case the player keeps
            // their current values and those become the baseline.
            DatabaseManager.ExperienceData expData = dbManager.loadExperience(uuidStr);
            if (expData != null) {
                // The fields are set directly, and then the same three values are sent through
                // field_13987 in the order class_2748 takes them: progress, total, level.
                player.field_7495 = expData.totalExperience;
                player.field_7520 = expData.level;
                player.field_7510 = expData.progress;
                // UIを更新 (新しい経験値情報を通知)
                player.field_13987.method_14364(
                    new class_2748(
                        player.field_7510, player.field_7495, player.field_7520
                    )
                );
                LOGGER.debug("[SharedInventory] {} の経験値をロードしました (Lv.{}, Total: {})",
                        name, expData.level, expData.totalExperience);
            }
        }

        // 初期スナップショットを取得（ロード直後の状態を基準にする）
        takeSnapshot(player);

        LOGGER.info("[SharedInventory] {} のデータロード完了", name);
    }

    // ==================== プレイヤー退出時 ====================

    /**
     * プレイヤーがサーバーから退出した時に呼ばれる
     * 現在のインベントリ状態をDBに保存する
     */
    public void onPlayerLeave(class_3222 player) {
        // savePlayerData must run before the snapshots are removed, because it saves only kinds
        // that still have a snapshot.
        String name = player.method_5477().getString();
        LOGGER.info("[SharedInventory] {} が退出。DBにデータを保存しています...", name);

        savePlayerData(player);

        // スナップショットをクリア
        UUID uuid = player.method_5667();
        // Once the entries are gone, later ticks cannot save the departed player, and a rejoin
        // takes fresh snapshots.
        inventorySnapshots.remove(uuid);
        enderChestSnapshots.remove(uuid);
        experienceSnapshots.remove(uuid);

        LOGGER.info("[SharedInventory] {} のデータ保存完了", name);
    }

    // ==================== サーバーティック ====================

    /**
     * サーバーの毎ティックで呼ばれる
     * 変更検出と定期保存を行う
     *
     * @param server MinecraftServerインスタンス
     */
    public void onServerTick(MinecraftServer server) {
        // getSaveIntervalTicks must not be zero, or the modulo throws ArithmeticException. With
        // 6000, forceSave is true on ticks 6000, 12000 and so on.
        tickCounter++;

        // 定期保存タイミングかどうかを確認
        boolean forceSave = (tickCounter % config.getSaveIntervalTicks() == 0);

        // forceSave applies to all online players on the same tick.
        for (class_3222 player : server.method_3760().method_14571()) {
            checkAndSyncPlayer(player, forceSave);
        }
    }

    // ==================== データ同期 ====================

    /**
     * 1人のプレイヤーのデータを確認し、変更があればDBに保存する
     *
     * @param player    対象プレイヤー
     * @param forceSave 強制保存フラグ（定期保存時にtrue）
     */
    private void checkAndSyncPlayer(class_3222 player, boolean forceSave) {
        UUID uuid = player.method_5667();
        String uuidStr = uuid.toString();
        boolean changed = false;

        // インベントリの変更チェック
        if (config.isSyncInventory()) {
            // current holds live references from the player's lists. The snapshot stored after
            // saving is a copy, so later changes to the items still show up as differences.
            class_1799[] current = getCurrentInventory(player);
            class_1799[] snapshot = inventorySnapshots.get(uuid);

            // A player with no snapshot was not loaded on join and is not saved.
            if (snapshot != null && (forceSave || !InventorySerializer.areEqual(current, snapshot))) {
                // If serialize returns null, the snapshot is left as it was, so the difference is
                // found again and retried on the next tick.
                String serialized = InventorySerializer.serialize(current);
                if (serialized != null) {
                    // saveInventory reports no failure back, so the snapshot below is updated
                    // whether or not the row was written.
                    dbManager.saveInventory(uuidStr, serialized);
                    // スナップショットを更新
                    inventorySnapshots.put(uuid, InventorySerializer.copyStacks(current));
                    changed = true;
                }
            }
        }

        // エンダーチェストの変更チェック
        if (config.isSyncEnderChest()) {
            class_1799[] current = getCurrentEnderChest(player);
            class_1799[] snapshot = enderChestSnapshots.get(uuid);

            if (snapshot != null && (forceSave || !InventorySerializer.areEqual(current, snapshot))) {
                String serialized = InventorySerializer.serialize(current);
                if (serialized != null) {
                    dbManager.saveEnderChest(uuidStr, serialized);
                    // スナップショットを更新
                    enderChestSnapshots.put(uuid, InventorySerializer.copyStacks(current));
                    changed = true;
                }
            }
        }

        // 経験値の変更チェック
        if (config.isSyncExperience()) {
            // Progress is scaled by a million and truncated. For example, 0.2500004f becomes
            // 250000, so changes smaller than a millionth are not detected.
            int[] current = new int[]{
                player.field_7495,      // 総経験値
                player.field_7520,      // レベル
                (int)(player.field_7510 * 1000000f)  // 経験値進行度（百万倍で保存）
            };
            int[] snapshot = experienceSnapshots.get(uuid);

            // On a forceSave tick, each enabled kind that has a snapshot is written even when
            // nothing changed.
            if (snapshot != null && (forceSave || !expEqual(current, snapshot))) {
                // The raw float is stored, not the scaled int kept in the snapshot.
                dbManager.saveExperience(uuidStr, player.field_7495, player.field_7520, player.field_7510);
                experienceSnapshots.put(uuid, current.clone());
                changed = true;
            }
        }

        // Only change-driven saves are logged; interval saves stay silent.
        if (changed && !forceSave) {
            LOGGER.debug("[SharedInventory] {} のデータ変化を検出 → DBへ送信", player.method_5477().getString());
        }
    }

    // ==================== 一括保存 ====================

    /**
     * 全プレイヤーのデータを強制保存する
     */
    public void saveAll(MinecraftServer server) {
        // Unlike onPlayerLeave, this keeps the snapshots, so ticking continues normally
        // afterwards.
        for (class_3222 player : server.method_3760().method_14571()) {
            savePlayerData(player);
            LOGGER.info("[SharedInventory] {} のデータをDBに保存しました", player.method_5477().getString());
        }
    }

    /**
     * 指定プレイヤーのデータ（インベントリ・エンダーチェスト・経験値）をDBに保存する
     */
    private void savePlayerData(class_3222 player) {
        UUID uuid = player.method_5667();
        String uuidStr = uuid.toString();

        // Only kinds with a snapshot are saved: a player whose load failed keeps the shared data.
        if (config.isSyncInventory() && inventorySnapshots.containsKey(uuid)) {
            // If serialize returns null, nothing is written for this kind.
            String data = InventorySerializer.serialize(getCurrentInventory(player));
            if (data != null) {
                dbManager.saveInventory(uuidStr, data);
            }
        }

        if (config.isSyncEnderChest() && enderChestSnapshots.containsKey(uuid)) {
            String data = InventorySerializer.serialize(getCurrentEnderChest(player));
            if (data != null) {
                dbManager.saveEnderChest(uuidStr, data);
            }
        }

        if (config.isSyncExperience() && experienceSnapshots.containsKey(uuid)) {
            // Unlike checkAndSyncPlayer, this does not update any snapshot.
            dbManager.saveExperience(uuidStr, player.field_7495, player.field_7520, player.field_7510);
        }
    }

    // ==================== ヘルパーメソッド ====================

    /**
     * プレイヤーの現在のインベントリ状態をItemStack配列として取得する
     * 対象: メインインベントリ + 防具 + オフハンド
     */
    private class_1799[] getCurrentInventory(class_3222 player) {
        // The sizes are read live, and the layout is main, then armor, then offhand. With 36, 4
        // and 1, armor slot 2 lands at index 38 and the offhand at 40, which matches the 41 used
        // in onPlayerJoin.
        int mainSize = player.method_31548().field_7547.size();
        int armorSize = player.method_31548().field_7548.size();
        int offHandSize = player.method_31548().field_7544.size();
        class_1799[] stacks = new class_1799[mainSize + armorSize + offHandSize];

        // メインインベントリをコピー
        for (int i = 0; i < mainSize; i++) {
            // These are the player's own references, not copies; callers copy them before storing
            // a snapshot.
            stacks[i] = player.method_31548().field_7547.get(i);
        }
        // 防具をコピー
        for (int i = 0; i < armorSize; i++) {
            stacks[mainSize + i] = player.method_31548().field_7548.get(i);
        }
        // オフハンドをコピー
        for (int i = 0; i < offHandSize; i++) {
            stacks[mainSize + armorSize + i] = player.method_31548().field_7544.get(i);
        }

        return stacks;
    }

    /**
     * プレイヤーの現在のエンダーチェスト状態をItemStack配列として取得する
     */
    private class_1799[] getCurrentEnderChest(class_3222 player) {
        // Reads every slot of the player's container by index through method_5438, so the array
        // length follows the container size.
        int size = player.method_7274().method_5439();
        class_1799[] stacks = new class_1799[size];
        for (int i = 0; i < size; i++) {
            stacks[i] = player.method_7274().method_5438(i);
        }
        return stacks;
    }

    /**
     * ItemStack配列をプレイヤーのインベントリに適用する
     */
    private void applyInventoryToPlayer(class_3222 player, class_1799[] stacks) {
        int mainSize = player.method_31548().field_7547.size();
        int armorSize = player.method_31548().field_7548.size();
        int offHandSize = player.method_31548().field_7544.size();

        // メインインベントリに適用
        for (int i = 0; i < mainSize && i < stacks.length; i++) {
            // Each loop stops at the shorter of the list and the array, so an array that is too
            // short leaves the remaining slots unchanged. A null element becomes field_8037.
            player.method_31548().field_7547.set(i,
                (stacks[i] != null) ? stacks[i] : class_1799.field_8037);
        }
        // 防具に適用
        for (int i = 0; i < armorSize && (mainSize + i) < stacks.length; i++) {
            // Armor slot i reads array index mainSize + i; for example, with mainSize 36, armor
            // slot 0 reads index 36.
            player.method_31548().field_7548.set(i,
                (stacks[mainSize + i] != null) ? stacks[mainSize + i] : class_1799.field_8037);
        }
        // オフハンドに適用
        for (int i = 0; i < offHandSize && (mainSize + armorSize + i) < stacks.length; i++) {
            player.method_31548().field_7544.set(i,
                (stacks[mainSize + armorSize + i] != null) ? stacks[mainSize + armorSize + i] : class_1799.field_8037);
        }
    }

    /**
     * ItemStack配列をプレイヤーのエンダーチェストに適用する
     */
    private void applyEnderChestToPlayer(class_3222 player, class_1799[] stacks) {
        int size = player.method_7274().method_5439();
        for (int i = 0; i < size && i < stacks.length; i++) {
            // Slot i is set through method_5447; slots beyond stacks.length are left as they are.
            player.method_7274().method_5447(i,
                (stacks[i] != null) ? stacks[i] : class_1799.field_8037);
        }
    }

    /**
     * プレイヤーの現在状態のスナップショットを取得してキャッシュする
     */
    private void takeSnapshot(class_3222 player) {
        // Called after loading, so the applied data becomes the baseline. Only enabled kinds get
        // an entry, and that entry is what later allows saving.
        UUID uuid = player.method_5667();
        if (config.isSyncInventory()) {
            inventorySnapshots.put(uuid, InventorySerializer.copyStacks(getCurrentInventory(player)));
        }
        if (config.isSyncEnderChest()) {
            enderChestSnapshots.put(uuid, InventorySerializer.copyStacks(getCurrentEnderChest(player)));
        }
        if (config.isSyncExperience()) {
            experienceSnapshots.put(uuid, new int[]{
                player.field_7495,
                player.field_7520,
                (int)(player.field_7510 * 1000000f)
            });
        }
    }

    /**
     * 経験値スナップショットが等しいかどうかを比較する
     */
    private boolean expEqual(int[] current, int[] snapshot) {
        // Compares the three ints element by element; lengths are not checked because both arrays
        // are always built with three entries.
        return current[0] == snapshot[0] &&
               current[1] == snapshot[1] &&
               current[2] == snapshot[2];
    }
}
