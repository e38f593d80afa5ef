package com.belnevia.fitness

/** What Gradle's BuildConfig would hold; this Maven build keeps it here, in step with pom.xml's version. */
object BuildConfig {
    const val VERSION_NAME = "3.11"
}
