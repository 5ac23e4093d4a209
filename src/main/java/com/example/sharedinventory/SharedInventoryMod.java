/*
 * Dedicated-server entry point that wires the config, the database connection and player data
 * handling together. onInitializeServer runs in a fixed order: it loads the config, connects a
 * DatabaseManager, builds a PlayerDataManager, then registers handlers for player join, player
 * disconnect, end of each server tick and server stopping. A failed connection throws before any
 * handler is registered, so startup stops instead of running without sync. The three static fields
 * are set once here and shared with other code through the static getters.
 */
package com.example.sharedinventory;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 複数サーバー間でインベントリ・エンダーチェスト・経験値を共有するMOD。
 *
 * ■ セットアップ
 *
 * 1. 初回起動でconfig/shared-inventory.jsonが自動生成される
 *    ↓ファイルが作られたらdatabaseセクションを編集する
 *    "host"     : PostgreSQLのIPアドレス（同じPCなら「localhost」のまま）
 *    "user"     : PostgreSQLのユーザー名（通常「postgres」）
 *    "password" : PostgreSQLのパスワード
 *
 * 2. 同じconfigファイルを全サーバーのconfig/に置く
 *    (別PCのサーバーも同じhost/user/passwordにすれば同期される)
 */
public class SharedInventoryMod implements DedicatedServerModInitializer {

    public static final String MOD_ID = "shared-inventory";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Stays null until onInitializeServer runs, and the static getters below return that null if
     * called earlier.
     */
    private static SharedInventoryConfig config;
    private static DatabaseManager databaseManager;
    /**
     * Has no getter, so the registered handlers are its only users.
     */
    private static PlayerDataManager playerDataManager;

    @Override
    public void onInitializeServer() {
        LOGGER.info("[SharedInventory] Mod を初期化しています...");

        // --- Step 1: Config読み込み ---
        config = SharedInventoryConfig.loadOrCreate();
        LOGGER.info("[SharedInventory] コンフィグ読み込み完了");
        LOGGER.info("[SharedInventory]   インベントリ同期  : {}", config.isSyncInventory());
        LOGGER.info("[SharedInventory]   エンダーチェスト  : {}", config.isSyncEnderChest());
        LOGGER.info("[SharedInventory]   経験値同期        : {}", config.isSyncExperience());

        // --- Step 2: PostgreSQL接続テスト ---
        databaseManager = new DatabaseManager(config);
        try {
            // Must succeed before PlayerDataManager is built and any event handler is registered.
            databaseManager.connect();
            LOGGER.info("[SharedInventory] PostgreSQL への接続成功! ({}:{}/{})",
                    config.getDbHost(), config.getDbPort(), config.getDbName());
        } catch (Exception e) {
            // A 70-character '=' line frames the error block so it stands out in the server log.
            String sep = "=".repeat(70);
            LOGGER.error(sep);
            LOGGER.error("[SharedInventory] 【致命的エラー】PostgreSQL に接続できません!");
            LOGGER.error("[SharedInventory]  接続先 : {}:{}/{}", config.getDbHost(), config.getDbPort(), config.getDbName());
            LOGGER.error("[SharedInventory]  ユーザー: {}", config.getDbUser());
            // Only the exception message is printed here; the full cause stays attached to the
            // RuntimeException thrown below.
            LOGGER.error("[SharedInventory]  エラー  : {}", e.getMessage());
            LOGGER.error("[SharedInventory] ");
            LOGGER.error("[SharedInventory]  ▼ 対処方法 ▼");
            LOGGER.error("[SharedInventory]   1. PostgreSQL が起動しているか確認");
            LOGGER.error("[SharedInventory]      Windows : services.msc → 'postgresql-x64-xx' が実行中か確認");
            LOGGER.error("[SharedInventory]      Linux   : sudo systemctl status postgresql");
            LOGGER.error("[SharedInventory]   2. config/shared-inventory.json の接続情報を確認");
            LOGGER.error("[SharedInventory]      host / port / name / user / password");
            LOGGER.error("[SharedInventory]   3. ファイアウォールでポート {} が開いているか確認", config.getDbPort());
            LOGGER.error("[SharedInventory]   4. PostgreSQL の pg_hba.conf でリモート接続が許可されているか確認");
            LOGGER.error(sep);
            LOGGER.error("[SharedInventory] データが同期されないままサーバーが動作することを防ぐため、");
            LOGGER.error("[SharedInventory] サーバーの起動を中断します。");
            LOGGER.error(sep);
            // Throwing out of the initializer stops server startup; the catch ends here, so
            // nothing below runs.
            throw new RuntimeException(
                    "[SharedInventory] PostgreSQL に接続できないためサーバーを起動できません。ログを確認してください。", e);
        }

        // --- Step 3: プレイヤーデータマネージャ初期化 ---
        playerDataManager = new PlayerDataManager(databaseManager, config);

        // --- プレイヤー参加時: DBから状態を適用 ---
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                playerDataManager.onPlayerJoin(handler.field_14140));

        // --- プレイヤー退出時: 状態をDBに保存 ---
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                playerDataManager.onPlayerLeave(handler.field_14140));

        // --- サーバーtick毎: 定期自動保存チェック ---
        ServerTickEvents.END_SERVER_TICK.register(server ->
                playerDataManager.onServerTick(server));

        // --- サーバー停止時: 全プレイヤーデータを保存 ---
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("[SharedInventory] サーバー停止前に全プレイヤーデータを保存しています...");
            // Saves every player before the connection is closed, because saving needs the open
            // connection; swapping these two calls would lose the final save.
            playerDataManager.saveAll(server);
            databaseManager.close();
            LOGGER.info("[SharedInventory] 保存完了。DB接続を切断しました。");
        });

        // Logged only after a successful connection and the registration of all four handlers.
        LOGGER.info("[SharedInventory] 初期化完了! 同期の準備ができました。");
    }

    /**
     * Returns null when called before onInitializeServer has loaded the config.
     */
    public static SharedInventoryConfig getConfig() { return config; }
    /**
     * Returns null before initialization, and the manager's connection is closed once the
     * server-stopping handler has run.
     */
    public static DatabaseManager getDatabaseManager() { return databaseManager; }
}
