package com.belnevia.fitness.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import kotlinx.serialization.json.Json

// ============================================================
// RoutinesRepo.kt —— 数据仓库：训练方案 + 同款降低模式 + 动作科普库
//
// 【热更新架构说明】
// fitness_data.json 是所有内容（方案、动作科普）的数据源，随包放在 assets；
// 运行时优先读上次写入成功的 filesDir/fitness_data_live.json。
//
// 安全边界：热更新只覆盖【内容】。RoutineDef/WorkoutStep/ExerciseGuide 的结构
// 由源码定义，JSON 里多出来的字段一律 ignoreUnknownKeys 静默忽略。
// ============================================================

class RoutinesRepo(private val context: Context) {

    // 容忍未来数据版本新增字段
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    @Volatile private var activeCatalog: FitnessCatalog
    @Volatile private var compiledGuides: List<Pair<Regex, ExerciseGuideDef>>

    private val liveFile = File(context.filesDir, "fitness_data_live.json")
    private val lock = Any()

    init {
        // 先接受内置种子数据兜底，保证离线/首次拉取前永远有内容可用
        val assetsJson = context.assets.open("fitness_data.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val seed = json.decodeFromString<FitnessCatalog>(assetsJson)

        // filesDir 缓存早于当前 APK 安装/更新时间 = 旧版本遗留缓存，不认，
        // 此时保持内置种子以包内版本为准。
        val appInstalledAt = runCatching {
            val pm = context.packageManager
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            else @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0)
            info.lastUpdateTime
        }.getOrDefault(0L)
        // A live file older than the last install or update is ignored. If the package lookup
        // fails, appInstalledAt is 0 and any existing live file qualifies. A file that fails to
        // parse, holds a pattern that is not a valid regex or has too few entries falls back to seed.
        activeCatalog = if (liveFile.exists() && liveFile.lastModified() >= appInstalledAt) {
            runCatching { json.decodeFromString<FitnessCatalog>(liveFile.readText(Charsets.UTF_8)).also { compileGuides(it.guides) } }
                .getOrNull()?.takeIf { it.isAcceptable() } ?: seed
        } else seed

        compiledGuides = compileGuides(activeCatalog.guides)
    }

    private fun compileGuides(guidesDef: List<ExerciseGuideDef>): List<Pair<Regex, ExerciseGuideDef>> =
        guidesDef.map { def ->
            val options = buildSet {
                // Only the i flag is read, and other characters in flags have no effect.
                if ('i' in def.flags) add(RegexOption.IGNORE_CASE)
            }
            Regex(def.pattern, options) to def
        }

    // 校验一份目录是否完整可用：方案与科普条目数量不足时视为空壳数据，拒收。
    private fun FitnessCatalog.isAcceptable(): Boolean =
        routines.size >= 7 && guides.size >= 18

    // ===== 热更新入口：解析+校验+落盘+原子切换内存 =====
    fun applyLiveJson(rawJson: String): Boolean {
        val parsed = runCatching { json.decodeFromString<FitnessCatalog>(rawJson) }.getOrNull()
            ?: return false
        // Parsing, the size check and compiling the patterns run outside the lock, so rejected
        // input never touches disk or memory.
        if (!parsed.isAcceptable()) return false
        val guides = runCatching { compileGuides(parsed.guides) }.getOrNull() ?: return false

        synchronized(lock) {
            // 内容 hash 与当前相同时跳过；hash 为空时无法比较，一律应用。
            val contentChanged = parsed.contentHash.isBlank() ||
                parsed.contentHash != activeCatalog.contentHash
            if (contentChanged) {
                // 先写独立 .tmp 再 rename，rename 失败时直接覆盖正式文件并清理 .tmp。
                val tmp = File(context.filesDir, "${liveFile.name}.tmp")
                tmp.writeText(rawJson, Charsets.UTF_8)
                if (!tmp.renameTo(liveFile)) {
                    liveFile.writeText(rawJson, Charsets.UTF_8)
                    tmp.delete()
                }
                // Memory switches only after the file is written. If a write throws, the exception
                // leaves the lock and the previous catalog stays active.
                activeCatalog = parsed
                compiledGuides = guides
                return true
            }
        }
        return false
    }

    fun getCurrentHash(): String = activeCatalog.contentHash

    fun getAllRoutines(): List<RoutineDef> = activeCatalog.routines

    fun getRoutine(key: String): RoutineDef? = activeCatalog.routines.find { it.key == key }

    // 宽松模式下，准备/休息/换边步骤各延长 5 秒
    fun buildSteps(key: String, loose: Boolean): List<WorkoutStep> {
        val r = getRoutine(key) ?: return emptyList()
        if (!loose) return r.steps
        return r.steps.map { s ->
            if (s.type == "move" || s.type == "rest" || s.type == "switch") s.copy(sec = s.sec + 5)
            else s
        }
    }

    // ===== 动作科普系统：按动作 id 正则匹配，未命中时用步骤自身文案兜底 =====
    // 如果当前是准备/休息动作，展示接下来的真实动作
    fun getExerciseGuide(steps: List<WorkoutStep>, currentIndex: Int): ResolvedGuide? {
        // An index outside steps returns null.
        val currentStep = steps.getOrNull(currentIndex) ?: return null
        var targetStep = currentStep
        var descPrefix = ""

        // 如果是准备、用具调整或休息，自动向后找一个 work 动作来展示科普
        if (currentStep.type == "move" || currentStep.type == "rest" || currentStep.type == "switch") {
            // With no later work step, the current step itself is shown and descPrefix stays
            // empty.
            for (i in currentIndex + 1 until steps.size) {
                if (steps[i].type == "work") {
                    targetStep = steps[i]
                    descPrefix = "当前为“${currentStep.title}”，下面为您展示紧接着要做的核心动作详解："
                    break
                }
            }
        }

        // The first pattern that matches anywhere in the id wins, so guide order in the JSON sets
        // priority, and unanchored patterns can also hit longer ids.
        val matchedDef = compiledGuides.firstOrNull { (regex, _) -> regex.containsMatchIn(targetStep.id) }?.second
        
        return if (matchedDef != null) {
            ResolvedGuide(descPrefix, targetStep, matchedDef.name, matchedDef.target, matchedDef.steps, matchedDef.breath, matchedDef.faults, matchedDef.redline)
        } else {
            ResolvedGuide(descPrefix, targetStep,
                if (targetStep.title.isBlank()) "当前动作" else targetStep.title,
                targetStep.sub.ifBlank { "专注控制发力，目标肌肉微酸即可，关节保持无痛。" },
                targetStep.cue.ifBlank { "按屏幕提示平稳完成本步动作。" },
                "发力呼气，还原吸气，全程严禁憋气。",
                "动作过快借力代偿，导致关节承担冲击或下腰代偿发酸。",
                targetStep.warn.ifBlank { "膝/踝/腰任何关节内痛超过 1 分（满分 10 分）立即停做或加高垫高幅度。" })
        }
    }
}
