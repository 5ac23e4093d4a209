/*
 * Keeps one JDBC connection to a PostgreSQL server and stores one text value per player and data
 * type in a single table keyed by uuid and data_type. connect builds the URL from the config,
 * opens and checks the connection, then creates the table if it is absent. Every save and load
 * first goes through ensureConnection, which reconnects when the connection is null, closed or
 * fails a two-second check. The public inventory, ender chest and experience methods differ only
 * in the data_type string they hand to upsert and load, and experience is packed into one
 * colon-separated string and parsed back into ExperienceData.
 */
package com.example.sharedinventory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQLデータベース接続・操作を担当するクラス
 *
 * テーブル構造:
 *   shared_player_data (
 *     uuid        VARCHAR(36)   プレイヤーのUUID
 *     data_type   VARCHAR(20)   "inventory" / "ender_chest" / "experience"
 *     data        TEXT          シリアライズされたデータ
 *     updated_at  TIMESTAMP     最終更新時刻
 *   )
 */
public class DatabaseManager {

    /**
     * The other two classes use the same logger name, so all their messages appear under one
     * logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("shared-inventory");

    private final SharedInventoryConfig config;
    /**
     * Null until connect succeeds; ensureConnection treats null, closed or invalid as a reason to
     * reconnect.
     */
    private Connection connection;

    // テーブル作成SQL
    private static final String CREATE_TABLE_SQL =
        "CREATE TABLE IF NOT EXISTS shared_player_data (" +
        "  uuid            VARCHAR(36)   NOT NULL," +
        "  data_type       VARCHAR(20)   NOT NULL," +
        "  data            TEXT          NOT NULL," +
        "  updated_at      TIMESTAMP     NOT NULL DEFAULT NOW()," +
        "  PRIMARY KEY (uuid, data_type)" +
        ")";

    /**
     * The constructor does not connect; connect must be called, or the first save or load
     * reconnects through ensureConnection.
     */
    public DatabaseManager(SharedInventoryConfig config) {
        this.config = config;
    }

    /**
     * データベースに接続し、テーブルを作成する
     * 
     * @throws Exception 接続失敗時
     */
    public void connect() throws Exception {
        String url = String.format("jdbc:postgresql://%s:%d/%s",
                config.getDbHost(), config.getDbPort(), config.getDbName());

        LOGGER.info("[SharedInventory] PostgreSQL に接続しています... URL: {}", url);

        // The field is overwritten without closing an earlier connection, which is why
        // ensureConnection calls close before connect.
        connection = DriverManager.getConnection(
                url,
                config.getDbUser(),
                config.getDbPassword()
        );

        // 接続確認
        if (!connection.isValid(5)) {
            // The isValid timeout is in seconds, so a server that does not answer within 5 seconds
            // is rejected here, and the connection just opened is closed.
            connection.close();
            // Thrown to whoever called connect; when ensureConnection is the caller, it catches
            // this and only logs it.
            throw new SQLException("接続の有効性チェックに失敗しました");
        }

        // テーブル作成
        try (Statement stmt = connection.createStatement()) {
            // Because of IF NOT EXISTS, this has no effect on each reconnect after the first. The
            // (uuid, data_type) primary key it declares is what the ON CONFLICT clause in upsert
            // relies on.
            stmt.executeUpdate(CREATE_TABLE_SQL);
        }

        LOGGER.info("[SharedInventory] データベース接続成功！テーブルの準備完了。");
    }

    /**
     * データベース接続を閉じる
     */
    public void close() {
        // Accepts a null field and an already closed connection, so ensureConnection can call it
        // before every reconnect. Errors are logged rather than thrown, and the field is not reset
        // to null.
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                    LOGGER.info("[SharedInventory] データベース接続を閉じました。");
                }
            } catch (SQLException e) {
                LOGGER.warn("[SharedInventory] 接続のクローズ中にエラーが発生しました", e);
            }
        }
    }

    // ==================== インベントリ操作 ====================

    /**
     * プレイヤーのインベントリをDBに保存（UPSERT）
     */
    public void saveInventory(String uuid, String data) {
        // The data_type strings must fit the VARCHAR(20) column; the longest one used,
        // ender_chest, has 11 characters.
        upsert(uuid, "inventory", data);
    }

    /**
     * プレイヤーのインベントリをDBから読み込む
     * 
     * @return データが存在しない場合はnull
     */
    public String loadInventory(String uuid) {
        return load(uuid, "inventory");
    }

    // ==================== エンダーチェスト操作 ====================

    /**
     * プレイヤーのエンダーチェストをDBに保存（UPSERT）
     */
    public void saveEnderChest(String uuid, String data) {
        upsert(uuid, "ender_chest", data);
    }

    /**
     * プレイヤーのエンダーチェストをDBから読み込む
     * 
     * @return データが存在しない場合はnull
     */
    public String loadEnderChest(String uuid) {
        return load(uuid, "ender_chest");
    }

    // ==================== 経験値操作 ====================

    /**
     * プレイヤーの経験値データをDBに保存（UPSERT）
     */
    public void saveExperience(String uuid, int totalExperience, int level, float experienceProgress) {
        // 経験値データを "total:level:progress" 形式でシリアライズ
        String data = totalExperience + ":" + level + ":" + experienceProgress;
        // For example, 1395, 30 and 0.25f give "1395:30:0.25", which loadExperience splits on the
        // same colon. Float.toString may produce E notation, which parseFloat reads back.
        upsert(uuid, "experience", data);
    }

    /**
     * プレイヤーの経験値データをDBから読み込む
     * 
     * @return 経験値データ。データが存在しないか解析に失敗した場合はnull
     */
    public ExperienceData loadExperience(String uuid) {
        // Null here means no row exists; a failed query has already thrown inside load.
        String data = load(uuid, "experience");
        if (data == null) {
            return null;
        }
        
        try {
            // A missing part raises ArrayIndexOutOfBoundsException and a non-number raises
            // NumberFormatException. Both reach the catch and yield null, the same result as no
            // row. Parts after the third are ignored.
            String[] parts = data.split(":");
            int total = Integer.parseInt(parts[0]);
            int level = Integer.parseInt(parts[1]);
            float progress = Float.parseFloat(parts[2]);
            return new ExperienceData(total, level, progress);
        } catch (Exception e) {
            LOGGER.warn("[SharedInventory] 経験値データの解析に失敗: {}", data);
            return null;
        }
    }

    /**
     * 経験値データの格納用クラス
     */
    public static class ExperienceData {
        /**
         * Immutable holder whose three public final fields are set only by the constructor.
         */
        public final int totalExperience;
        public final int level;
        public final float progress;
        
        public ExperienceData(int totalExperience, int level, float progress) {
            this.totalExperience = totalExperience;
            this.level = level;
            this.progress = progress;
        }
    }

    // ==================== 内部ヘルパーメソッド ====================

    /**
     * INSERT ... ON CONFLICT UPDATE (UPSERT) でデータを保存する
     * 既存レコードがあれば更新、なければ挿入
     */
    private void upsert(String uuid, String dataType, String data) {
        // Reconnects first when needed; if that fails, ensureConnection logs the failure and does
        // not pass it on.
        ensureConnection();

        // PostgreSQL の UPSERT構文
        String sql = "INSERT INTO shared_player_data (uuid, data_type, data, updated_at) " +
                     "VALUES (?, ?, ?, NOW()) " +
                     "ON CONFLICT (uuid, data_type) " +
                     "DO UPDATE SET data = EXCLUDED.data, updated_at = NOW()";

        // ON CONFLICT on the primary key turns a second save for the same uuid and type into an
        // update of data and updated_at, so each player has at most one row per type.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.setString(2, dataType);
            stmt.setString(3, data);
            stmt.executeUpdate();
        } catch (SQLException e) {
            // The error is logged but not rethrown, so saveInventory and the other save methods
            // return normally even when the row was not written.
            LOGGER.error("[SharedInventory] データの保存に失敗しました (uuid={}, type={}): {}",
                    uuid, dataType, e.getMessage());
        }
    }

    /**
     * 指定したUUIDとデータタイプのデータを読み込む
     */
    private String load(String uuid, String dataType) {
        ensureConnection();

        // The primary key allows at most one matching row, so only the first row is read.
        String sql = "SELECT data FROM shared_player_data WHERE uuid = ? AND data_type = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, uuid);
            stmt.setString(2, dataType);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The column is NOT NULL, so any row that is found yields a non-null string.
                    return rs.getString("data");
                }
            }
        } catch (SQLException e) {
            LOGGER.error("[SharedInventory] データの読み込みに失敗しました (uuid={}, type={}): {}",
                    uuid, dataType, e.getMessage());
            // A failed query throws, so callers never take it for a missing row.
            throw new RuntimeException("[SharedInventory] データの読み込みに失敗しました", e);
        }
        // Null means no row.
        return null;
    }

    /**
     * DB接続が有効か確認し、無効なら再接続する
     */
    private void ensureConnection() {
        try {
            // isValid waits up to two seconds for the server, and this check runs before every
            // save and load.
            if (connection == null || connection.isClosed() || !connection.isValid(2)) {
                LOGGER.warn("[SharedInventory] DB接続が切れています。再接続を試みます...");
                // Closing first releases the old connection; connect then opens a new one and
                // re-runs the table creation.
                close();
                connect();
            }
        } catch (Exception e) {
            // Failures from connect, including its validity check, are only logged, and the
            // calling save or load continues.
            LOGGER.error("[SharedInventory] 再接続に失敗しました: {}", e.getMessage());
        }
    }
}
