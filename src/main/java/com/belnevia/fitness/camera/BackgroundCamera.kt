package com.belnevia.fitness.camera

import android.content.Context
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 前置摄像头：始终挂一个抓拍用例，有预览视图时（校准、教练预览）再加预览。
 * 抓拍的 JPEG 以 base64 交给 AI 私教；未绑定或抓拍失败时返回空列表，从不卡住。
 */
class BackgroundCamera(private val context: Context) {
    private val executor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    @Volatile private var imageCapture: ImageCapture? = null

    fun bind(owner: LifecycleOwner, previewView: PreviewView?, onError: (String) -> Unit = {}) {
        val fail = { e: Throwable ->
            imageCapture = null
            onError(e.message ?: e.javaClass.simpleName)
        }
        runCatching {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                runCatching {
                    val p = future.get()
                    val capture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build()
                    val preview = previewView?.let { v -> Preview.Builder().build().also { it.setSurfaceProvider(v.surfaceProvider) } }
                    p.unbindAll()
                    p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, *listOfNotNull(capture, preview).toTypedArray())
                    provider = p
                    imageCapture = capture
                }.onFailure(fail)
            }, ContextCompat.getMainExecutor(context))
        }.onFailure(fail)
    }

    fun unbindAll() {
        imageCapture = null
        runCatching { provider?.unbindAll() }
    }

    fun shutdown() {
        unbindAll()
        executor.shutdown()
    }

    suspend fun captureBurstFrames(count: Int): List<String> {
        val frames = mutableListOf<String>()
        repeat(count) {
            val capture = imageCapture ?: return frames
            val jpeg = withTimeoutOrNull(3000) { takeJpeg(capture) } ?: return frames
            frames += Base64.encodeToString(jpeg, Base64.NO_WRAP)
        }
        return frames
    }

    private suspend fun takeJpeg(capture: ImageCapture): ByteArray? = suspendCancellableCoroutine { cont ->
        capture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bytes = image.use { img ->
                    val buf = img.planes[0].buffer
                    ByteArray(buf.remaining()).also { buf.get(it) }
                }
                cont.resume(bytes)
            }

            override fun onError(exception: ImageCaptureException) {
                cont.resume(null)
            }
        })
    }
}
