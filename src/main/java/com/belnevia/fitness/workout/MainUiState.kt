package com.belnevia.fitness.workout

import com.belnevia.fitness.data.AppVersionInfo
import com.belnevia.fitness.data.ChatMessage
import com.belnevia.fitness.data.ResolvedGuide
import com.belnevia.fitness.data.RoutineDef
import com.belnevia.fitness.data.SessionsResponse
import com.belnevia.fitness.data.UserPrefs
import com.belnevia.fitness.data.WorkoutStep

/**
 * 纯只读 UI 状态集合。
 */
data class MainUiState(
    // ==========================================
    // 全局基础数据 (用户偏好与云端数据)
    // ==========================================
    val prefs: UserPrefs = UserPrefs(),
    val routines: List<RoutineDef> = emptyList(),
    val cloudData: SessionsResponse? = null,
    val cloudLoading: Boolean = true,
    val cloudError: String? = null,

    // ==========================================
    // 播放器与训练流控制
    // ==========================================
    val playerOpen: Boolean = false,
    val routineKey: String = "fullA",
    val routineTitle: String = "",
    val steps: List<WorkoutStep> = emptyList(),
    val stepIndex: Int = 0,
    val remainSec: Int = 0,
    val running: Boolean = false, // 训练是否进行中
    val activeSec: Int = 0,
    val totalBaseSec: Int = 0, // 基础总训练时长

    // ==========================================
    // 弹窗与面板控制
    // ==========================================
    val finishedCardOpen: Boolean = false,
    val selectedPain: String = "0",

    val detailGuide: ResolvedGuide? = null,

    val coachOpen: Boolean = false,
    val coachBusy: Boolean = false,
    val coachStatusText: String = "🟢 待命中",
    val coachMessages: List<ChatMessage> = emptyList(),
    val coachShowCamera: Boolean = false, // 摄像头开关
    val coachListening: Boolean = false,
    val coachListeningSeconds: Int = 0,
    val coachBusyLabel: String = "",

    val calibOpen: Boolean = false,

    // ==========================================
    // 硬件与系统状态输出
    // ==========================================
    val kwsStatusText: String = "🤖 离线唤醒待初始化",
    val hasCamPerm: Boolean = false,
    val hasMicPerm: Boolean = false,

    // ==========================================
    // 升级状态 (升级与下载)
    // ==========================================
    val availableUpdate: AppVersionInfo? = null,     // 非空表示有可用更新
    val updateDownloading: Boolean = false,          // 是否正在下载
    val updateProgress: Int = 0,                     // 下载进度
    val updateStatusText: String? = null             // 升级页文案进度提示
)
