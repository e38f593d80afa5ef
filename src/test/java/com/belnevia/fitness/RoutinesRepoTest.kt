/*
 * Tests RoutinesRepo against the seed catalog asset, which is read from the module's source tree
 * and re-encoded from copies to build variant catalogs. It covers how steps are matched to guides
 * and how loose mode lengthens steps. It also checks when a live catalog file in filesDir replaces
 * the seed at construction, and which JSON applyLiveJson refuses or skips. Refused catalogs leave
 * the current hash and the live file untouched.
 */
package com.belnevia.fitness

import com.belnevia.fitness.data.ExerciseGuideDef
import com.belnevia.fitness.data.FitnessCatalog
import com.belnevia.fitness.data.RoutinesRepo
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutinesRepoTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is a relative path, so the tests must run with the module directory as the working
     * directory.
     */
    private val seed = Json.decodeFromString<FitnessCatalog>(File("src/main/assets/fitness_data.json").readText())
    private fun json(catalog: FitnessCatalog) = Json.encodeToString(catalog)

    @Test
    fun firstMatchingGuideWinsWithFlagsAndStepTextFallback() {
        val repo = RoutinesRepo(context)
        val fullA = repo.buildSteps("fullA", loose = false)
        // Step 0 of fullA is a preparation step. Its guide is the bridge's, with targetStep naming
        // the move it prepares for and preNote opening with the step's own text.
        val moveGuide = repo.getExerciseGuide(fullA, 0)!!
        assertEquals("臀桥", moveGuide.name)
        assertEquals("glute_bridge", moveGuide.targetStep!!.id)
        assertTrue(moveGuide.preNote.startsWith("当前为“铺好瑜伽垫，仰卧准备”"))
        // The last step, index 8, matches no guide, so the repo builds one from the step itself:
        // its name and text, a generic target line and an empty preNote.
        val fallback = repo.getExerciseGuide(fullA, 8)!!
        assertEquals("原地踏步放松", fallback.name)
        assertEquals("专注控制发力，目标肌肉微酸即可，关节保持无痛。", fallback.target)
        assertEquals("轻松踏步，摆臂放松。", fallback.steps)
        assertEquals("", fallback.preNote)
        // Index 9 is past the nine steps and gives null.
        assertNull(repo.getExerciseGuide(fullA, 9))
        // The case-insensitive "STRETCH$" guide matches "hamstring_stretch".
        assertEquals("拉伸放松", repo.getExerciseGuide(repo.buildSteps("stretch", false), 1)!!.name)

        // Putting a "bridge" pattern ahead of the seed guides changes which guide step 1 gets,
        // because the first matching guide in list order wins. The new hash lets the catalog
        // apply.
        val bridgeFirst = seed.copy(contentHash = "order", guides = listOf(ExerciseGuideDef(pattern = "bridge", name = "先排的")) + seed.guides)
        assertTrue(repo.applyLiveJson(json(bridgeFirst)))
        assertEquals("先排的", repo.getExerciseGuide(fullA, 1)!!.name)
    }

    @Test
    fun looseModeLengthensOnlyMoveRestAndSwitch() {
        val repo = RoutinesRepo(context)
        val standard = repo.buildSteps("fullA", loose = false)
        val loose = repo.buildSteps("fullA", loose = true)
        // Work steps keep their length; every other step type gains exactly 5 s.
        standard.zip(loose).forEach { (s, l) -> assertEquals(if (s.type == "work") s.sec else s.sec + 5, l.sec) }
        // An unknown routine key gives an empty list, not an error.
        assertTrue(repo.buildSteps("nope", loose = true).isEmpty())
    }

    @Test
    fun liveFileOlderThanTheInstallIsIgnored() {
        val live = File(context.filesDir, "fitness_data_live.json")
        // The titles differ from the seed's, so the first title shows which catalog was loaded.
        live.writeText(json(seed.copy(contentHash = "live", routines = seed.routines.map { it.copy(title = "旧缓存") })))
        val installedAt = System.currentTimeMillis()
        // Sets the package's lastUpdateTime, the install time that the file's age is compared
        // with.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).lastUpdateTime = installedAt
        live.setLastModified(installedAt - 60_000)
        // A new repo is built for each check because the live file is judged when the repo is
        // created. Here the file is one minute older than the install, so it is ignored.
        assertEquals(seed.routines.first().title, RoutinesRepo(context).getAllRoutines().first().title)
        live.setLastModified(installedAt + 60_000)
        assertEquals("旧缓存", RoutinesRepo(context).getAllRoutines().first().title)
    }

    @Test
    fun catalogsWithTooFewEntriesOrUnparsableAreRefused() {
        val repo = RoutinesRepo(context)
        // A catalog with one routine fewer than the seed, or with guides cut to 17, is refused.
        // Each catalog gets its own hash, so the refusal cannot be an unchanged-hash skip.
        assertFalse(repo.applyLiveJson(json(seed.copy(contentHash = "a", routines = seed.routines.drop(1)))))
        assertFalse(repo.applyLiveJson(json(seed.copy(contentHash = "b", guides = seed.guides.take(17)))))
        assertFalse(repo.applyLiveJson("{not json"))
        // Valid JSON is still refused if one guide pattern fails to compile as a regex.
        val badPattern = json(seed.copy(contentHash = "c", guides = seed.guides + ExerciseGuideDef(pattern = "(", name = "坏")))
        assertFalse(repo.applyLiveJson(badPattern))
        // After four refusals, the seed hash is still current and no live file has been written.
        assertEquals(seed.contentHash, repo.getCurrentHash())
        val live = File(context.filesDir, "fitness_data_live.json")
        assertFalse(live.exists())
        // A live file left with such a pattern falls back to the seed at the next start.
        live.writeText(badPattern)
        assertEquals(seed.contentHash, RoutinesRepo(context).getCurrentHash())
    }

    @Test
    fun unchangedContentHashIsSkippedAndBlankHashAlwaysApplies() {
        val repo = RoutinesRepo(context)
        // The seed's own hash equals the current one, so nothing is applied.
        assertFalse(repo.applyLiveJson(json(seed)))
        val blank = seed.copy(contentHash = "")
        // A blank hash never counts as unchanged, so the same catalog applies twice in a row.
        assertTrue(repo.applyLiveJson(json(blank)))
        assertTrue(repo.applyLiveJson(json(blank)))
    }
}
