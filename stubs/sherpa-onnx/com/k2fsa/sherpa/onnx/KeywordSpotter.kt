// STAND-IN for the sherpa-onnx keyword spotter (com.k2fsa.sherpa.onnx), which no registry here serves
// and whose keyword model can't be had. It holds only the members KwsVoiceEngine calls, loads no
// model and never reports a keyword: audio fed to a stream is accepted and dropped. The engine's
// microphone loop, manual questions, capture and WAV encoding run as they do with the real library.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig,
    val tokens: String,
    val numThreads: Int,
    val debug: Boolean,
)

class KeywordSpotterConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OnlineModelConfig,
    val keywordsFile: String,
    val keywordsScore: Float,
    val keywordsThreshold: Float,
)

class KeywordSpotterResult(val keyword: String)

class OnlineStream {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {}

    fun release() {}
}

class KeywordSpotter(assetManager: AssetManager, val config: KeywordSpotterConfig) {
    fun createStream(): OnlineStream = OnlineStream()

    /** No model, so there is never a decoded frame ready. */
    fun isReady(stream: OnlineStream): Boolean = false

    fun decode(stream: OnlineStream) {}

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult("")

    fun reset(stream: OnlineStream) {}

    fun release() {}
}
