/*
 * Runs a guided workout player and publishes every change as one immutable MainUiState in a
 * StateFlow that the UI observes. Starting a routine compiles its steps and launches a one-second
 * ticker coroutine. The ticker counts each step down, moves to the next step or finishes, and
 * keeps a cloud session in step: it creates the session after 15 active seconds, then updates it
 * after each further 60. Keyword-engine callbacks, burst camera frames and speech transcription
 * feed a coach chat. Opening that chat or the detail guide pauses the ticker, and closing it
 * restarts the ticker only if it was running before. Preferences come from a stored flow and are
 * saved on each toggle, and cached cloud sessions are shown before fresh ones load.
 */
package com.belnevia.fitness.workout

import android.app.Application
import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.belnevia.fitness.audio.KwsVoiceEngine
import com.belnevia.fitness.audio.TtsPlayer
import com.belnevia.fitness.camera.BackgroundCamera
import com.belnevia.fitness.data.ApiClient
import com.belnevia.fitness.data.AppUpdater
import com.belnevia.fitness.data.ChatMessage
import com.belnevia.fitness.data.CoachHistoryItem
import com.belnevia.fitness.data.CoachRequest
import com.belnevia.fitness.data.CreateSessionRequest
import com.belnevia.fitness.data.FeedbackRequest
import com.belnevia.fitness.data.PrefsStore
import com.belnevia.fitness.data.ResolvedGuide
import com.belnevia.fitness.data.ResumeSessionInfo
import com.belnevia.fitness.data.RoutinesRepo
import com.belnevia.fitness.data.UpdateSessionRequest
import com.belnevia.fitness.data.UserPrefs
import com.belnevia.fitness.data.WorkoutStep
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * An AndroidViewModel, so the helpers below are built with the application context rather than an
 * Activity context.
 */
class WorkoutViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext

    private val apiClient = ApiClient()
    /** 暴露给 UI 层检查更新用 */
    internal val appUpdater = AppUpdater(appCtx)
    /**
     * Routines are read from here into state at construction, after a successful live catalog
     * sync, and again whenever the player closes.
     */
    private val repo = RoutinesRepo(appCtx)
    private val prefsStore = PrefsStore(appCtx)
    private val ttsPlayer = TtsPlayer(appCtx, apiClient)
    val backgroundCamera = BackgroundCamera(appCtx)

    /**
     * The starting state holds only the routine list read synchronously from the repo; every other
     * field is filled in later through copy() updates.
     */
    internal val _uiState = MutableStateFlow(MainUiState(routines = repo.getAllRoutines()))
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    // --- 后台定时 / 播报 Job ---
    private var tickerJob: Job? = null
    // --- 会话同步防抖 ---
    private var sessionId: Long? = null
    /**
     * True from just before a create request is launched until that request ends, so at most one
     * create is in flight at a time.
     */
    private var sessionCreating: Boolean = false
    /**
     * The value comes from Instant.toString() (ISO-8601 in UTC) and is sent as startedAt when a
     * session is created; a resumed session keeps the server's own start time.
     */
    private var startedAtIso: String = ""
    /**
     * The activeSec value last sent to the cloud. The ticker sends an update once activeSec is 60
     * or more above it, so a session created at 15 is next updated at 75.
     */
    private var lastSyncedSec: Int = 0


    // KWS 唤醒词引擎；唤醒教练时抓拍的画面先暂存，等问题录完再一起发送
    private var pendingCoachFrames: List<String> = emptyList()
    /**
     * User and assistant turns are appended in pairs, and only when the coach answers
     * successfully. The list is cleared at each routine start.
     */
    private val coachHistory = mutableListOf<CoachHistoryItem>()

    /**
     * The engine's durationMs values are ignored. Each recognized event goes to its own handler
     * below, and status text from the engine is shown directly in kwsStatusText.
     */
    private val kwsEngine: KwsVoiceEngine = KwsVoiceEngine(
        context = appCtx,
        onCoachTriggered = { handleWakeCoach() },
        onFeedbackTriggered = { handleWakeFeedback() },
        onCoachAudioReady = { wavB64, durationMs, hadSpeech -> handleCoachAudio(wavB64, hadSpeech) },
        onFeedbackAudioReady = { wavB64, durationMs -> handleFeedbackAudio(wavB64) },
        onManualAudioReady = { wavB64, durationMs -> handleManualCoachAudio(wavB64) },
        onStatusChanged = { st -> _uiState.update { it.copy(kwsStatusText = st) } }
    )

    /**
     * Three independent coroutines: one applies stored preferences, one ties the keyword engine's
     * mute to speech playback, and one shows cached sessions before refreshing them.
     */
    init {
        viewModelScope.launch {
            // collectLatest cancels an apply that is still running when a newer saved value
            // arrives.
            prefsStore.prefsFlow.collectLatest { saved -> applyUserPrefs(saved) }
        }
        // The keyword engine is muted while isSpeaking is true and unmuted when it turns false.
        viewModelScope.launch { ttsPlayer.isSpeaking.collect { kwsEngine.setPlaybackMuted(it) } }
        viewModelScope.launch {
            val cached = prefsStore.loadCachedSessions()
            // Cached data is shown right away with loading off; loadCloudSessions then sets
            // loading back on and replaces the data if the fetch succeeds.
            if (cached != null) _uiState.update { it.copy(cloudData = cached, cloudLoading = false) }
            loadCloudSessions()
            // 启动后自动检查新版本
            checkForAppUpdate(manual = false)
        }
    }

    // 后台拉取最新 catalog.json 并应用到本地路线库；成功后按是否在跟练决定是否立即刷新 UI。
    private fun syncLiveCatalogAsync() {
        viewModelScope.launch {
            val json = apiClient.fetchLatestCatalogJson()
            // Routines are reloaded only if the fetch succeeded and applyLiveJson reports that it
            // applied the JSON; a failed fetch gives an empty string here.
            if (json.isSuccess && repo.applyLiveJson(json.getOrNull().orEmpty())) {
                // 跟练中不刷新路线列表，避免训练中瞬间跳变
                if (!_uiState.value.playerOpen) {
                    _uiState.update { it.copy(routines = repo.getAllRoutines()) }
                }
            }
        }
    }

    /**
     * Called with the outcome of a permission request. It stores the lifecycle owner, because
     * camera binding does nothing while that owner is null.
     */
    fun onPermissionsResult(hasCam: Boolean, hasMic: Boolean, owner: LifecycleOwner?) {
        currentLifecycleOwner = owner
        _uiState.update { it.copy(hasCamPerm = hasCam, hasMicPerm = hasMic) }

        // Listening starts only when three things are all true: mic permission is granted, the AI
        // coach is enabled, and the player is open.
        if (hasMic && _uiState.value.prefs.aiCoach && _uiState.value.playerOpen) {
            kwsEngine.start()
        }
        if (hasCam && owner != null) {
            // 跟练或校准打开时才绑定相机
            if (_uiState.value.playerOpen || _uiState.value.calibOpen) {
                bindCameraAppropriate()
            }
        }
    }

    /**
     * Null until onPermissionsResult or attachLifecycleOwner sets it; both camera bind methods
     * return early while it is null.
     */
    private var currentLifecycleOwner: LifecycleOwner? = null

    fun attachLifecycleOwner(owner: LifecycleOwner) {
        currentLifecycleOwner = owner
    }

    /**
     * Each call also starts a catalog sync, so closing the player and finishing a session refresh
     * routines as well.
     */
    fun loadCloudSessions() {
        // 同时刷新一次线上 catalog
        syncLiveCatalogAsync()
        viewModelScope.launch {
            _uiState.update { it.copy(cloudLoading = true, cloudError = null) }
            val result = apiClient.fetchSessions()
            // On success the data is cached for the next launch. On failure the cloudData already
            // shown, possibly cached, is kept, and a fixed message stands in when the exception
            // has no message.
            if (result.isSuccess) {
                val data = result.getOrThrow()
                prefsStore.saveCachedSessions(data)
                _uiState.update { it.copy(cloudLoading = false, cloudData = data, cloudError = null) }
            }
            result.onFailure { e ->
                _uiState.update {
                    it.copy(cloudLoading = false, cloudError = e.message ?: "网络未连接，使用本地离线缓存")
                }
            }
        }
    }

    fun toggleLoosePace() {
        savePrefs(_uiState.value.prefs.copy(loose = !_uiState.value.prefs.loose))
    }

    fun toggleSound() {
        savePrefs(_uiState.value.prefs.copy(sound = !_uiState.value.prefs.sound))
    }

    /**
     * Turning voice off also stops any speech in progress right away.
     */
    fun toggleVoice() {
        val next = _uiState.value.prefs.copy(voice = !_uiState.value.prefs.voice)
        savePrefs(next)
        if (!next.voice) ttsPlayer.stopAll()
    }

    /**
     * When the coach is turned off, listening stops, and bindCameraAppropriate unbinds the camera
     * because aiCoach is now false.
     */
    fun toggleAiCoach() {
        val next = _uiState.value.prefs.copy(aiCoach = !_uiState.value.prefs.aiCoach)
        savePrefs(next)
        if (!next.aiCoach) {
            kwsEngine.stop()
            bindCameraAppropriate()
            _uiState.update { it.copy(kwsStatusText = "🤖 AI 私教已关闭") }
        }
    }

    /**
     * Plays a sample sentence in the new voice whether or not the voice preference is on.
     */
    fun setTtsVoice(voiceId: String) {
        savePrefs(_uiState.value.prefs.copy(ttsVoice = voiceId))
        ttsPlayer.speak("阿远，教练音色已切换好，随时可以开练。", voiceId, "+4%")
    }

    /**
     * The UI sees the change at once; persistence runs asynchronously, and the stored flow
     * collected in init then applies the same value again.
     */
    private fun savePrefs(next: UserPrefs) {
        _uiState.update { it.copy(prefs = next) }
        viewModelScope.launch { prefsStore.savePrefs(next) }
    }

    /**
     * Prefers the recommendation's resume session and falls back to today's unfinished session;
     * the routine key falls back to "fullA".
     */
    fun startRecommendedRoutine() {
        val cs = _uiState.value.cloudData
        val rec = cs?.recommendation
        val resume = rec?.resumeSession ?: _uiState.value.cloudData?.unfinishedToday
        val key = rec?.recommendedKey ?: "fullA"
        startRoutine(key, resumeSession = resume)
    }

    /**
     * Starts from the first step instead of resuming. An existing unfinished session is closed on
     * the server as not completed, marked with a discard note, and kept at its own duration and
     * step count.
     */
    fun discardAndStartFresh() {
        val cs = _uiState.value.cloudData
        val rec = cs?.recommendation
        val resume = rec?.resumeSession ?: _uiState.value.cloudData?.unfinishedToday
        val key = rec?.freshKey.takeIf { !it.isNullOrBlank() } ?: "fullA"
        // Only positive ids are closed on the server; the request runs fire-and-forget and its
        // result is not checked.
        if (resume != null && resume.id > 0) {
            viewModelScope.launch {
                apiClient.updateSession(
                    UpdateSessionRequest(
                        id = resume.id,
                        endedAt = Instant.now().toString(),
                        durationSec = resume.durationSec,
                        stepsDone = resume.stepsDone,
                        completed = false,
                        note = "__discarded__"
                    )
                )
            }
        }
        startRoutine(key, resumeSession = null)
    }

    /** 启动跟练；resumeSession 非空时按它的 stepsDone 定位起始步，并绑定 sessionId 继续同步。 */
    fun startRoutine(routineKey: String, resumeSession: ResumeSessionInfo? = null) {
        // Nothing happens for an unknown key or for a routine that compiles to no steps.
        val routine = repo.getRoutine(routineKey) ?: return
        val compiled = repo.buildSteps(routineKey, _uiState.value.prefs.loose)
        if (compiled.isEmpty()) return
        // stepsDone is taken as the index of the next step and clamped into range: with 10
        // compiled steps, stepsDone 12 starts at index 9 and a negative value starts at 0.
        val startIdx = resumeSession?.stepsDone?.coerceIn(0, compiled.size - 1) ?: 0
        // A resumed session keeps its id, so later ticks update it instead of creating a new one.
        // Its recorded duration becomes the sync baseline.
        if (resumeSession != null && resumeSession.id > 0) {
            sessionId = resumeSession.id
            startedAtIso = resumeSession.startedAt.ifBlank { Instant.now().toString() }
            lastSyncedSec = resumeSession.durationSec.coerceAtLeast(0)
        } else {
            sessionId = null
            startedAtIso = Instant.now().toString()
            lastSyncedSec = 0
        }
        // The create guard and the coach history are reset for the new run.
        sessionCreating = false
        coachHistory.clear()
        // The countdown starts from the full length of the starting step, and totalBaseSec is the
        // sum of all step lengths.
        _uiState.update {
            it.copy(
                routineKey = routineKey,
                routineTitle = if (routine.shortTitle.isNotBlank()) routine.shortTitle else routine.title,
                steps = compiled,
                stepIndex = startIdx,
                remainSec = compiled[startIdx].sec,
                playerOpen = true,
                running = true,
                activeSec = if (resumeSession != null) resumeSession.durationSec.coerceAtLeast(0) else 0,
                totalBaseSec = compiled.sumOf { it.sec },
                finishedCardOpen = false,
                detailGuide = null,
                coachOpen = false,
                coachMessages = listOf(ChatMessage(
                    role = "sys",
                    text = "喊“教练看一下”可随时打断播报并抓拍纠偏；喊“使用反馈”静默录入建议。"
                ))
            )
        }

        // The camera is bound only when the coach is enabled. Without mic permission the workout
        // still runs, and only the status text changes.
        if (_uiState.value.prefs.aiCoach) {
            if (_uiState.value.hasMicPerm) kwsEngine.start()
            else _uiState.update { it.copy(kwsStatusText = "⚠️ 未授权麦克风，仅跟练") }

            // 启动后台相机绑定
            if (_uiState.value.hasCamPerm) {
                bindCameraAppropriate()
            }
        } else {
            _uiState.update { it.copy(kwsStatusText = "🤖 AI 私教：已关") }
        }

        // The first step is announced before the ticker starts, so speech begins at once instead
        // of after the first one-second delay.
        announceCurrentStep(startIdx)
        startTicker()
    }

    /**
     * Does nothing while the player is closed or the finish card is showing. Pausing cancels the
     * ticker job instead of letting it idle.
     */
    fun togglePlayPause() {
        val s = _uiState.value
        if (!s.playerOpen || s.finishedCardOpen) return
        if (s.running) {
            stopTicker()
            _uiState.update { it.copy(running = false) }
        } else {
            _uiState.update { it.copy(running = true) }
            startTicker()
        }
    }

    /**
     * Going back from the first step replays the first step.
     */
    fun prevStep() {
        val s = _uiState.value
        if (!s.playerOpen || s.steps.isEmpty()) return
        jumpToStep((s.stepIndex - 1).coerceAtLeast(0))
    }

    /**
     * Skipping forward from the last step finishes the workout instead of wrapping around.
     */
    fun nextStep() {
        val s = _uiState.value
        if (!s.playerOpen || s.steps.isEmpty()) return
        if (s.stepIndex + 1 >= s.steps.size) finishWorkout()
        else jumpToStep(s.stepIndex + 1)
    }

    /**
     * Resets the countdown to the target step's full length and announces it. It leaves the ticker
     * alone, so running or paused stays as it was.
     */
    private fun jumpToStep(idx: Int) {
        val step = _uiState.value.steps.getOrNull(idx) ?: return
        _uiState.update { it.copy(stepIndex = idx, remainSec = step.sec, finishedCardOpen = false) }
        announceCurrentStep(idx)
    }

    /**
     * Only the current step is spoken; the next two step texts are prefetched with the same voice
     * and rate, so they match on a later call.
     */
    private fun announceCurrentStep(idx: Int) {
        val state = _uiState.value
        val step = state.steps.getOrNull(idx) ?: return

        if (state.prefs.voice) {
            val spokenText = buildStepSpeakText(step)
            ttsPlayer.speak(spokenText, state.prefs.ttsVoice, "+6%")

            // 预取后续两步的语音文本到缓存，实现丝滑切换
            for (i in 1..2) {
                state.steps.getOrNull(idx + i)?.let { upcoming ->
                    ttsPlayer.prefetch(buildStepSpeakText(upcoming), state.prefs.ttsVoice, "+6%")
                }
            }
        }
    }

    /**
     * The cue is cut to its first 44 characters. A blank cue gives the title alone; otherwise the
     * result is the title, a full stop, then the cue.
     */
    private fun buildStepSpeakText(step: WorkoutStep): String {
        val shortCue = step.cue.take(44)
        return if (shortCue.isNotBlank()) "${step.title}。$shortCue" else step.title
    }

    /**
     * Cancelling the old job first keeps a single ticker running. While paused or finished, the
     * loop keeps waking each second without changing anything.
     */
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                val state = _uiState.value
                if (!state.playerOpen || !state.running || state.finishedCardOpen) continue
                val step = state.steps.getOrNull(state.stepIndex) ?: continue

                // 更新累计训练动作耗时（仅 work 步骤累计，休息间隙不计）
                val newActiveSec = if (step.type == "work") state.activeSec + 1 else state.activeSec
                val newRemainSec = state.remainSec - 1
                // The stored remainSec never goes below zero, while the checks below use the raw
                // value.
                _uiState.update { it.copy(activeSec = newActiveSec, remainSec = newRemainSec.coerceAtLeast(0)) }

                // 自动上传会话同步机制（每 60 秒同步一次到云端）
                if (newActiveSec >= 15 && sessionId == null && !sessionCreating) {
                    createCloudSession(newActiveSec, state.stepIndex, completed = false)
                } else if (sessionId != null && newActiveSec - lastSyncedSec >= 60) {
                    syncCloudSession(newActiveSec, state.stepIndex, completed = false)
                }

                // 步骤倒计时与切换提醒
                if (newRemainSec in 1..3 && state.prefs.sound) {
                    // 剩余 3 秒滴滴声提醒
                    ttsPlayer.beep(880, 85, 0.35)
                }

                // At zero the step ends. The last step calls finishWorkout, which cancels this
                // ticker; any other step jumps ahead and resets remainSec.
                if (newRemainSec <= 0) {
                    if (state.prefs.sound) {
                        ttsPlayer.beep(1046, 130, 0.4) // 倒计时结束提示声
                    }
                    if (state.stepIndex + 1 >= state.steps.size) {
                        finishWorkout()
                    } else {
                        jumpToStep(state.stepIndex + 1)
                    }
                }
            }
        }
    }

    private fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    /**
     * The state is read before the update, so the uploaded values match the moment of finishing,
     * and stepsDone is sent as the full step count.
     */
    private fun finishWorkout() {
        stopTicker()
        val state = _uiState.value
        _uiState.update { it.copy(running = false, finishedCardOpen = true) }
        if (state.prefs.voice) {
            ttsPlayer.speak("阿远，本套训练全部完成，已经帮你在云端打好卡了！", state.prefs.ttsVoice, "+4%")
        }
        if (sessionId != null) {
            syncCloudSession(state.activeSec, state.steps.size, completed = true, pain = state.selectedPain)
        } else if (state.activeSec >= 10) {
            createCloudSession(state.activeSec, state.steps.size, completed = true, pain = state.selectedPain)
        }
    }

    /**
     * Without a session, the create sends a duration of at least 60, so 25 active seconds is
     * recorded as 60.
     */
    fun selectPainAndSave(pain: String) {
        val state = _uiState.value
        _uiState.update { it.copy(selectedPain = pain) }
        if (sessionId != null) {
            syncCloudSession(state.activeSec, state.steps.size, completed = true, pain = pain)
        } else {
            createCloudSession(state.activeSec.coerceAtLeast(60), state.steps.size, completed = true, pain = pain)
        }
    }

    /**
     * Stops timing, speech, listening and the camera before any upload, so nothing keeps running
     * behind the closed player.
     */
    fun closePlayer() {
        stopTicker()
        ttsPlayer.stopAll()
        kwsEngine.stop()
        backgroundCamera.unbindAll()

        val state = _uiState.value
        // Partial progress is uploaded only if the run is not already finished and there is some
        // progress: 10 active seconds, a step past the first, or an existing session.
        if (!state.finishedCardOpen && (state.activeSec >= 10 || state.stepIndex > 0 || sessionId != null)) {
            if (sessionId != null) {
                syncCloudSession(state.activeSec, state.stepIndex, completed = false)
            } else {
                createCloudSession(state.activeSec, state.stepIndex, completed = false)
            }
        }
        // Routines are reloaded here because catalog updates are not applied to the list while the
        // player is open.
        _uiState.update {
            it.copy(
                routines = repo.getAllRoutines(),
                playerOpen = false,
                running = false,
                finishedCardOpen = false,
                detailGuide = null,
                coachOpen = false
            )
        }
        // The session reload is launched 400 ms after the upload above has been launched.
        viewModelScope.launch {
            delay(400)
            loadCloudSessions()
        }
    }

    /**
     * pain defaults to an empty string here but to null in syncCloudSession; creates send
     * pain.orEmpty().
     */
    private fun createCloudSession(activeSec: Int, stepsDone: Int, completed: Boolean, pain: String? = "") {
        // While a create is in flight the call waits for it to end, then updates the session it
        // made, or creates one if it failed.
        if (sessionCreating) {
            viewModelScope.launch {
                while (sessionCreating) delay(100)
                if (sessionId != null) syncCloudSession(activeSec, stepsDone, completed, pain) else createCloudSession(activeSec, stepsDone, completed, pain)
            }
            return
        }
        // The flag is set before launching, so a tick that arrives before the request starts
        // cannot begin a second create.
        sessionCreating = true
        // Routine, title and step count are taken from the state now, not when the request runs.
        val state = _uiState.value
        viewModelScope.launch {
            try {
                val sTime = startedAtIso.ifBlank { Instant.now().toString() }
                val eTime = Instant.now().toString()
                val res = apiClient.createSession(
                    CreateSessionRequest(
                        routineKey = state.routineKey,
                        routineTitle = state.routineTitle,
                        startedAt = sTime,
                        endedAt = eTime,
                        durationSec = activeSec,
                        stepsDone = stepsDone,
                        stepsTotal = state.steps.size,
                        completed = completed,
                        painLevel = pain.orEmpty()
                    )
                )
                // On failure sessionId stays null, so the ticker's create condition holds again on
                // its next tick.
                if (res.isSuccess) {
                    val saved = res.getOrThrow()
                    sessionId = saved.id
                    lastSyncedSec = activeSec
                    if (completed) {
                        loadCloudSessions()
                    }
                }
            } finally {
                // Cleared in finally, so a thrown request error still releases any waiting callers
                // and the ticker.
                sessionCreating = false
            }
        }
    }

    /**
     * Does nothing without a session. lastSyncedSec moves before the request, so the 60-second
     * window restarts even if the update fails.
     */
    private fun syncCloudSession(activeSec: Int, stepsDone: Int, completed: Boolean, pain: String? = null) {
        val sid = sessionId ?: return
        lastSyncedSec = activeSec
        viewModelScope.launch {
            val res = apiClient.updateSession(
                UpdateSessionRequest(
                    id = sid,
                    endedAt = Instant.now().toString(),
                    durationSec = activeSec,
                    stepsDone = stepsDone,
                    completed = completed,
                    painLevel = pain
                )
            )
            // Session data is reloaded only when a completed session was saved.
            if (res.isSuccess && completed) {
                loadCloudSessions()
            }
        }
    }

    /**
     * Remembers whether the ticker was running so closeDetail can restore it. Nothing happens if
     * no guide resolves for the current step.
     */
    fun openDetail() {
        val s = _uiState.value
        if (!s.playerOpen || s.steps.isEmpty()) return
        val guide = repo.getExerciseGuide(s.steps, s.stepIndex) ?: return
        detailResumeOnClose = s.running
        if (s.running) stopTicker()
        _uiState.update {
            it.copy(
                detailGuide = guide,
                running = false
            )
        }
    }

    fun closeDetail() {
        val resume = detailResumeOnClose
        detailResumeOnClose = false
        _uiState.update {
            it.copy(
                detailGuide = null,
                running = resume
            )
        }
        // The ticker restarts here only if the coach dialog is closed; otherwise closing the coach
        // dialog restarts it.
        if (resume && _uiState.value.playerOpen && !_uiState.value.coachOpen) {
            startTicker()
        }
    }

    fun speakGuideAudio(guide: ResolvedGuide) {
        val content = "动作：${guide.name}。摆位做法：${guide.steps}。阿远红线提示：${guide.redline}"
        // The spoken guide text is cut to its first 160 characters.
        ttsPlayer.speak(content.take(160), _uiState.value.prefs.ttsVoice, "+4%")
    }

    /**
     * Set when the coach dialog opens and read once when it closes, so closing resumes only what
     * opening paused.
     */
    private var coachResumeOnClose: Boolean = false
    private var detailResumeOnClose: Boolean = false

    /**
     * Pauses and silences playback, then asks a fixed question with three fresh frames.
     */
    fun openCoachManual() {
        val s = _uiState.value
        if (!s.playerOpen) return
        if (s.running) {
            coachResumeOnClose = true
            stopTicker()
        } else {
            coachResumeOnClose = false
        }
        ttsPlayer.stopAll()
        _uiState.update { it.copy(running = false, coachOpen = true, coachStatusText = "📸 正在看你的动作...") }

        viewModelScope.launch {
            val burstFrames = backgroundCamera.captureBurstFrames(3)
            askCoachInternal("教练看一下我当前这个动作标准吗？", burstFrames)
        }
    }

    fun closeCoachAndResume() {
        val resume = coachResumeOnClose
        coachResumeOnClose = false
        _uiState.update {
            it.copy(
                coachOpen = false,
                coachShowCamera = false,
                running = resume
            )
        }
        // A detail guide left open keeps the ticker stopped, the same way closeDetail checks for
        // the coach dialog.
        if (resume && _uiState.value.playerOpen && _uiState.value.detailGuide == null) {
            startTicker()
        }

        // 关闭弹框后按当前状态重新绑定相机
        bindCameraAppropriate()
    }

    fun toggleCoachCameraPreview() {
        _uiState.update { it.copy(coachShowCamera = !it.coachShowCamera) }
    }

    /**
     * Ignored while a coach request is busy. The recorded follow-up comes back through
     * onManualAudioReady to handleManualCoachAudio.
     */
    fun startFollowUpVoice() {
        if (_uiState.value.coachBusy) return
        if (!_uiState.value.hasMicPerm) {
            _uiState.update { it.copy(coachStatusText = "⚠️ 请先授予麦克风权限") }
            return
        }
        ttsPlayer.stopAll()
        kwsEngine.start()
        kwsEngine.startManualQuestion()
        _uiState.update { it.copy(coachStatusText = "🎙️ 请直接提问（说完自动发送）") }
    }

    /**
     * Blank questions are ignored; the question is trimmed before it is sent together with three
     * new frames.
     */
    fun sendQuickCoachText(question: String) {
        if (_uiState.value.coachBusy || question.isBlank()) return
        viewModelScope.launch {
            val frames = backgroundCamera.captureBurstFrames(3)
            askCoachInternal(question.trim(), frames)
        }
    }

    /**
     * Speech stops as soon as the wake word is heard. The chat opens only if the player is open
     * and the chat is closed; otherwise only the status text changes.
     */
    private fun handleWakeCoach() {
        ttsPlayer.beep(784, 140, 0.45)
        // 唤醒后立即打断 TTS 播报
        ttsPlayer.stopAll()
        val s = _uiState.value
        if (s.playerOpen && !s.coachOpen) {
            coachResumeOnClose = s.running
            stopTicker()
            _uiState.update {
                it.copy(
                    coachOpen = true,
                    coachStatusText = "🎙️ 请直接说你的问题...",
                    running = false
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    coachStatusText = "🎙️ 正在听你提问..."
                )
            }
        }
        // Frames taken at wake time wait in pendingCoachFrames until handleCoachAudio sends them
        // with the recorded question.
        viewModelScope.launch {
            pendingCoachFrames = backgroundCamera.captureBurstFrames(3)
        }
    }

    private fun handleWakeFeedback() {
        // 反馈回路：同唤醒教练一样立即打断 TTS
        ttsPlayer.stopAll()
        ttsPlayer.beep(660, 85, 0.35)
        _uiState.update { it.copy(kwsStatusText = "📝 正在录使用反馈（说完自动存）...") }
    }

    /** 检查更新。[manual]=true 表示用户手动触发，false 为启动时自动检查。
     *  下载/安装在 [downloadAndInstallUpdate] 里做。 */
    fun checkForAppUpdate(manual: Boolean = true) {
        // Launched in viewModelScope, so the check is cancelled together with the view model.
        viewModelScope.launch {
            runAppUpdateCheck(manual)
        }
    }

    /** 用户在更新对话框点"立即下载安装"。
     *  流程：① 没装包权限 → 拉系统设置页（返回后再点一次即可）；② 有权限 → 下载 + 校验 + 拉起系统安装器。 */
    fun downloadAndInstallUpdate() {
        // Without an available update, or while a download is running, the call returns at once.
        val info = _uiState.value.availableUpdate ?: return
        if (_uiState.value.updateDownloading) return // 防重复触发

        // Without install permission it only opens the settings page; the user must call this
        // again after returning.
        if (!appUpdater.canInstallPackages()) {
            _uiState.update {
                it.copy(
                    updateStatusText = "请先在弹出的系统设置中开启“允许安装应用”，返回后再点一键升级",
                )
            }
            appUpdater.openInstallPermissionSettings()
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(updateDownloading = true, updateProgress = 0, updateStatusText = "正在从网站下载 v${info.versionName}...")
            }
            // The progress callback writes each percentage straight into state.
            val result = appUpdater.downloadApk(info) { pct ->
                _uiState.update {
                    it.copy(updateProgress = pct, updateStatusText = "正在下载更新包 $pct% ...")
                }
            }
            if (result.isSuccess) {
                val apk = result.getOrThrow()
                _uiState.update {
                    it.copy(updateDownloading = false, updateProgress = 100, updateStatusText = "校验通过，正在拉起系统覆盖安装...")
                }
                appUpdater.launchSystemInstaller(apk)
            }
            result.onFailure { e ->
                _uiState.update {
                    it.copy(updateDownloading = false, updateStatusText = "更新下载失败：${e.message}")
                }
            }
        }
    }

    /**
     * Uses a fixed default question. Stored wake frames are used if present, and three new frames
     * are taken when none are.
     */
    private fun handleCoachAudio(wavB64: String, hasSpeech: Boolean) {
        viewModelScope.launch {
            var question = "教练看一下我当前这个动作标准吗？"
            var frames = pendingCoachFrames
            if (frames.isEmpty()) {
                frames = backgroundCamera.captureBurstFrames(3)
            }
            // Cleared so the next wake captures its own frames.
            pendingCoachFrames = emptyList()

            if (hasSpeech) {
                _uiState.update { it.copy(coachBusy = true, coachStatusText = "🗣️ 正在识别问题...") }
                // A failed transcription becomes an empty string, which leaves the default
                // question in place.
                val transcribed = apiClient.transcribe(wavB64).getOrElse { "" }.trim()
                // The regex strips a leading wake phrase plus any punctuation or spaces after it.
                // A transcript that holds only the wake phrase and a comma cleans to nothing and
                // keeps the default question.
                val cleaned = transcribed.replace(Regex("^(?:教练(?:看一下|看下|看看)|帮我看一下)[，,。\\s]*"), "").trim()
                if (cleaned.length >= 2) {
                    question = cleaned
                }
            }
            askCoachInternal(question, frames)
        }
    }

    /**
     * A transcript shorter than two characters ends the request with a retry hint, and no frames
     * are captured.
     */
    private fun handleManualCoachAudio(wavB64: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(coachBusy = true, coachStatusText = "🗣️ 正在识别追问...") }
            val transcribed = apiClient.transcribe(wavB64).getOrElse { "" }.trim()
            if (transcribed.length < 2) {
                _uiState.update { it.copy(coachBusy = false, coachStatusText = "🟢 没听清，可点追问再说一句") }
                return@launch
            }
            val frames = backgroundCamera.captureBurstFrames(3)
            askCoachInternal(transcribed, frames)
        }
    }

    private fun handleFeedbackAudio(wavB64: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(kwsStatusText = "☁️ 正在转写并保存使用反馈...") }
            val transcribed = apiClient.transcribe(wavB64).getOrElse { "" }.trim()
            // The regex strips a leading feedback phrase, including several spellings of it,
            // before the text is saved.
            val cleaned = transcribed.replace(Regex("^(?:使用|实用|试用|师用)(?:反馈|反溃|反快)[，,。：:\\s]*"), "").trim()
            if (cleaned.length < 2) {
                _uiState.update {
                    it.copy(kwsStatusText = "⚠️ 未识别到有效反馈，已恢复待命")
                }
                delay(2400)
                restoreDefaultKwsStatus()
                return@launch
            }
            // Routine, move and progress are read from state when the feedback is sent; on the
            // home screen they fall back to fixed labels.
            val s = _uiState.value
            val step = s.steps.getOrNull(s.stepIndex)
            val routine = s.routineTitle.ifBlank { "首页待机" }
            val moveTitle = step?.title ?: "未指定动作"
            // Progress is one-based: index 2 of 8 steps gives "3/8", and an empty step list gives
            // an empty string.
            val stepProgress = if (s.steps.isNotEmpty()) "${s.stepIndex + 1}/${s.steps.size}" else ""

            val result = apiClient.submitFeedback(
                FeedbackRequest(
                    content = cleaned,
                    rawText = transcribed,
                    routine = routine,
                    exercise = moveTitle,
                    stepInfo = stepProgress
                )
            )
            if (result.isSuccess) {
                ttsPlayer.beep(988, 90, 0.3)
                _uiState.update { it.copy(kwsStatusText = "✅ 已存反馈：${cleaned.take(18)}") }
            }
            result.onFailure { e ->
                _uiState.update { it.copy(kwsStatusText = "⚠️ 反馈写入失败：${e.message?.take(14)}") }
            }
            // The success or error message stays visible for a while before the idle status
            // returns.
            delay(2800)
            restoreDefaultKwsStatus()
        }
    }

    /**
     * Chooses the idle status in priority order: coach off, then no mic permission, then ready.
     */
    private fun restoreDefaultKwsStatus() {
        val s = _uiState.value
        val status = when {
            !s.prefs.aiCoach -> "🤖 AI 私教：已关"
            !s.hasMicPerm -> "⚠️ 未授权麦克风，仅跟练"
            else -> "🟢 离线待命 · 喊“教练看一下” / “使用反馈”"
        }
        _uiState.update { it.copy(kwsStatusText = status) }
    }

    /**
     * Reads the step index at call time, so the coach is asked about the step showing when the
     * request starts.
     */
    private suspend fun askCoachInternal(question: String, frames: List<String>) {
        val s = _uiState.value
        val step = s.steps.getOrNull(s.stepIndex)
        val moveTitle = step?.title ?: s.routineTitle.ifBlank { "自由训练" }

        // The user's message and its frames appear in the chat before the request is sent.
        _uiState.update {
            it.copy(
                coachBusy = true,
                coachStatusText = "🤔 AI 私教正在结合画面分析...",
                coachMessages = it.coachMessages + ChatMessage(
                    role = "user", text = question, thumbnails = frames)
            )
        }

        // History holds the last six items, three exchanges at most, and never includes the
        // current question, which is added only after a successful answer.
        val request = CoachRequest(
            question = question,
            exercise = moveTitle,
            deepThinking = false,
            images = frames,
            history = coachHistory.takeLast(6)
        )

        val result = apiClient.askCoach(request)
        if (result.isSuccess) {
            val answer = result.getOrThrow()
            coachHistory.add(CoachHistoryItem("user", question))
            coachHistory.add(CoachHistoryItem("assistant", answer))
            _uiState.update {
                it.copy(
                    coachBusy = false,
                    coachStatusText = "🗣️ 教练点评中 · 可直接追问或返回继续练",
                    coachMessages = it.coachMessages + ChatMessage(
                        role = "assistant",
                        text = answer
                    )
                )
            }
            if (_uiState.value.prefs.voice) {
                // The lambda passed to speak sets the status text that prompts for a follow-up.
                ttsPlayer.speak(answer, _uiState.value.prefs.ttsVoice, "+4%") {
                    _uiState.update { st -> st.copy(coachStatusText = "🟢 点“追问一句”或返回继续练") }
                }
            }
        }
        // On failure the chat gets a system message and busy is cleared, but nothing is added to
        // the history.
        result.onFailure { e ->
            _uiState.update {
                it.copy(
                    coachBusy = false,
                    coachStatusText = "⚠️ 分析失败：${e.message?.take(20)}",
                    coachMessages = it.coachMessages + ChatMessage(
                        role = "sys", text = "分析失败：${e.message}")
                )
            }
        }
    }

    fun openCalibDialog() {
        _uiState.update { it.copy(calibOpen = true) }
    }

    /**
     * Closing calibration rebinds the camera for the current state, with background binding and no
     * preview view.
     */
    fun closeCalibDialog() {
        _uiState.update { it.copy(calibOpen = false) }
        bindCameraAppropriate()
    }

    /**
     * Binds with the view supplied by the UI; camera errors are shown in the keyword status text.
     */
    fun bindCameraPreview(previewView: PreviewView?) {
        val owner = currentLifecycleOwner ?: return
        if (!_uiState.value.hasCamPerm) return

        backgroundCamera.bind(owner, previewView) { err: String ->
            _uiState.update { it.copy(kwsStatusText = "⚠️ 相机异常：$err") }
        }
    }

    /**
     * Calibration, and an open coach dialog with its camera preview shown, bind their own preview
     * and are left alone. Otherwise the camera is bound without a view only while the player is
     * open with the coach on, and unbound in any other case.
     */
    fun bindCameraAppropriate() {
        val s = _uiState.value
        val owner = currentLifecycleOwner ?: return
        if (!s.hasCamPerm) return

        // 校准弹框或教练预览打开时由上层带预览视图绑定，这里不动
        if (!s.calibOpen && !(s.coachOpen && s.coachShowCamera)) {
            if (s.playerOpen && s.prefs.aiCoach) {
                backgroundCamera.bind(owner, null) // 纯后台挂载，不带预览视图
            } else {
                backgroundCamera.unbindAll()
            }
        }
    }

    /**
     * Closes the topmost layer in this order: calibration, detail guide, coach dialog, player. It
     * returns false only when none of them is open.
     */
    fun handleBackPress(): Boolean {
        val s = _uiState.value
        if (s.calibOpen) {
            closeCalibDialog()
            return true
        }
        if (s.detailGuide != null) {
            closeDetail()
            return true
        }
        if (s.coachOpen) {
            closeCoachAndResume()
            return true
        }
        if (s.playerOpen) {
            closePlayer()
            return true
        }
        return false
    }

    /**
     * Stops the ticker before releasing speech, the keyword engine and the camera.
     */
    override fun onCleared() {
        super.onCleared()
        stopTicker()
        ttsPlayer.release()
        kwsEngine.release()
        backgroundCamera.shutdown()
    }
}
