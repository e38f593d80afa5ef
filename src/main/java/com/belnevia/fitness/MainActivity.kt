package com.belnevia.fitness

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belnevia.fitness.ui.AppColors
import com.belnevia.fitness.ui.CalibDialog
import com.belnevia.fitness.ui.CoachSheet
import com.belnevia.fitness.ui.DetailSheet
import com.belnevia.fitness.ui.HomeScreen
import com.belnevia.fitness.ui.PlayerScreen
import com.belnevia.fitness.workout.WorkoutViewModel

/** 入口：首页或跟练页，其上按状态叠加动作详解、AI 私教与对镜校准。 */
class MainActivity : ComponentActivity() {
    private val vm: WorkoutViewModel by viewModels()

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        vm.onPermissionsResult(granted[Manifest.permission.CAMERA] == true, granted[Manifest.permission.RECORD_AUDIO] == true, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.attachLifecycleOwner(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!vm.handleBackPress()) finish()
            }
        })
        setContent {
            val state by vm.uiState.collectAsStateWithLifecycle()
            MaterialTheme(colorScheme = darkColorScheme(primary = AppColors.primary)) {
                Box(Modifier.fillMaxSize()) {
                    if (state.playerOpen) {
                        PlayerScreen(
                            state = state,
                            onTogglePlayPause = vm::togglePlayPause,
                            onPrevStep = vm::prevStep,
                            onNextStep = vm::nextStep,
                            onOpenDetail = vm::openDetail,
                            onOpenCoach = vm::openCoachManual,
                            onSelectPain = vm::selectPainAndSave,
                            onClosePlayer = vm::closePlayer,
                        )
                    } else {
                        HomeScreen(
                            state = state,
                            onStartRecommended = vm::startRecommendedRoutine,
                            onDiscardAndRestartFresh = vm::discardAndStartFresh,
                            onStartRoutine = { key -> vm.startRoutine(key) },
                            onOpenCalib = vm::openCalibDialog,
                            onRefreshCloud = vm::loadCloudSessions,
                            onCheckUpdate = { vm.checkForAppUpdate(manual = true) },
                            onDownloadAndInstallUpdate = vm::downloadAndInstallUpdate,
                            onToggleLoose = vm::toggleLoosePace,
                            onToggleSound = vm::toggleSound,
                            onToggleVoice = vm::toggleVoice,
                            onToggleAiCoach = vm::toggleAiCoach,
                            onSelectVoice = vm::setTtsVoice,
                        )
                    }
                    state.detailGuide?.let { guide ->
                        DetailSheet(guide = guide, onSpeakGuide = { vm.speakGuideAudio(guide) }, onCloseResume = vm::closeDetail)
                    }
                    if (state.coachOpen) {
                        CoachSheet(
                            state = state,
                            onTogglePreview = vm::toggleCoachCameraPreview,
                            onBindPreview = vm::bindCameraPreview,
                            onAskFollowUpVoice = vm::startFollowUpVoice,
                            onQuickAsk = vm::sendQuickCoachText,
                            onCloseResume = vm::closeCoachAndResume,
                        )
                    }
                    if (state.calibOpen) {
                        CalibDialog(hasCamPerm = state.hasCamPerm, onBindPreview = vm::bindCameraPreview, onClose = vm::closeCalibDialog)
                    }
                }
            }
        }
        permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
    }
}
