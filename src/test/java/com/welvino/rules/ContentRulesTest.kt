/*
 * Checks how ContentParser validates and normalizes course and song JSON, and how Catalog.playable
 * resolves lessons and song arrangements into something to play. Tests build JSON from small
 * string templates, nesting a note inside a lesson inside a chapter inside a course, and usually
 * read back the single lesson that results. Failures are expected as IllegalArgumentException,
 * whose message is returned so a test can check which id, note or field the parser names.
 */
package com.welvino.rules

import com.welvino.data.ContentParser
import com.welvino.domain.Catalog
import com.welvino.domain.Hand
import com.welvino.domain.HandFilter
import com.welvino.domain.IntroColor
import com.welvino.domain.PlayMode
import com.welvino.domain.ScoreView
import com.welvino.domain.playable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentRulesTest {
    private val n = """{"midi":60,"beat":0}"""
    private fun ch(id: String, vararg ls: String) = """{"id":"$id","lessons":[${ls.joinToString(",")}]}"""
    /**
     * f is pasted raw before notes, so a caller passes extra fields ending in a comma.
     */
    private fun les(id: String = "l1", f: String = "", notes: String = n) = """{"id":"$id",$f"notes":[$notes]}"""
    private fun course(vararg chs: String) = ContentParser.parseCourse("""{"chapters":[${chs.joinToString(",")}]}""")
    private fun one(f: String = "", notes: String = n) = course(ch("c", les(f = f, notes = notes)))[0].lessons[0]
    private fun err(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message!!
    private fun bad(f: String = "", notes: String = n) = err { one(f, notes) }
    private fun intro(steps: String) = one(""""intro":[$steps],""").intro
    /**
     * Wraps the given arrangements in a single song with id s and composer Bach.
     */
    private fun songs(arrs: String) = ContentParser.parseSongs(
        """{"songs":[{"id":"s","title":"Song","composer":"Bach","arrangements":[$arrs]}]}""")

    @Test fun idRules() {
        assertEquals("first-steps", course(ch("c2", les("first-steps")))[0].lessons[0].id)
        // Each of these lesson ids is rejected: a capital letter, an underscore, and a leading,
        // trailing or doubled hyphen.
        for (id in listOf("Ab", "a_b", "-a", "a-", "a--b")) err { course(ch("c", les(id))) }
        assertTrue(err { course(ch("Ch")) }.contains("chapter id 'Ch'"))
        assertTrue(err { ContentParser.parseSongs("""{"songs":[{"id":"S"}]}""") }.contains("song id 'S'"))
        // Arrangement errors carry the song's id before the arrangement's, so arrangement E of
        // song s reads "s id 'E'".
        assertTrue(err { songs("""{"id":"E","notes":[$n]}""") }.contains("s id 'E'"))
    }

    @Test fun duplicateIds() {
        assertTrue(err { course(ch("a", les("x")), ch("b", les("x"))) }.contains("Duplicate lesson id 'x'"))
        assertTrue(err { ContentParser.parseSongs("""{"songs":[{"id":"s"},{"id":"s"}]}""") }
            .contains("Duplicate song id 's'"))
    }

    @Test fun tempoAndMeterClamped() {
        // Out-of-range tempo and meter are clamped, not rejected: 250 and 16 become 200 and 12,
        // while 20 and 1 become 36 and 2.
        assertEquals(200 to 12, one(""""bpm":250,"beatsPerMeasure":16,""").let { it.bpm to it.beatsPerMeasure })
        assertEquals(36 to 2, one(""""bpm":20,"beatsPerMeasure":1,""").let { it.bpm to it.beatsPerMeasure })
        // Arrangements clamp the same way.
        val a = songs("""{"id":"easy","bpm":250,"beatsPerMeasure":1,"notes":[$n]}""")[0].arrangements[0]
        assertEquals(200 to 2, a.bpm to a.beatsPerMeasure)
    }

    @Test fun noteRules() {
        // Pitches 36 and 84 are accepted, along with length 16; below them, midi 35 and 85, length
        // 0 and 16.5, a negative beat, and fingers 0 and 6 all fail.
        assertEquals(listOf(36, 84), one(notes = """{"midi":36,"beat":0},{"midi":84,"beat":0,"length":16}""").notes.map { it.midi })
        // The message names the lesson, the note's index and the value; the second note is index
        // 1.
        assertTrue(bad(notes = """$n,{"midi":35,"beat":0}""").contains("l1 note 1 midi 35"))
        bad(notes = """{"midi":85,"beat":0}""")
        bad(notes = """{"midi":60,"beat":0,"length":0}""")
        bad(notes = """{"midi":60,"beat":0,"length":16.5}""")
        assertTrue(bad(notes = """{"midi":60,"beat":-0.5}""").contains("negative beat"))
        assertEquals(5, one(notes = """{"midi":60,"beat":0,"finger":5}""").notes[0].finger)
        bad(notes = """{"midi":60,"beat":0,"finger":0}""")
        bad(notes = """{"midi":60,"beat":0,"finger":6}""")
        assertTrue(err { songs("""{"id":"easy","notes":[{"midi":90,"beat":0}]}""") }.contains("s:easy note 0"))
    }

    @Test fun notesSortedByBeatThenPitch() {
        // Notes are ordered by beat first, then by pitch within the same beat.
        val ns = one(notes = """{"midi":64,"beat":1},{"midi":62,"beat":0},{"midi":60,"beat":0}""").notes
        assertEquals(listOf(60, 62, 64), ns.map { it.midi })
    }

    @Test fun emptyNotesRejected() {
        assertTrue(bad(notes = "").contains("l1 has no notes"))
        // An arrangement without notes fails as well.
        err { songs("""{"id":"easy"}""") }
    }

    @Test fun words() {
        // Hand words are trimmed and case is ignored: " Lh " gives LEFT and "r" gives RIGHT, while
        // empty and "both" fail.
        val hands = one(notes = """{"midi":60,"beat":0,"hand":" Lh "},{"midi":62,"beat":0,"hand":"r"}""").notes
        assertEquals(listOf(Hand.LEFT, Hand.RIGHT), hands.map { it.hand })
        bad(notes = """{"midi":60,"beat":0,"hand":""}""")
        bad(notes = """{"midi":60,"beat":0,"hand":"both"}""")
        // Empty mode, hand and view fall back to WAIT, BOTH and FALLING; "Beat" maps to TIMED and
        // "sheet" to STAFF.
        val d = one(""""mode":"","hand":"","view":"",""")
        assertEquals(listOf(PlayMode.WAIT, HandFilter.BOTH, ScoreView.FALLING), listOf(d.mode, d.hand, d.view))
        val s = one(""""mode":"Beat","hand":"LH","view":"sheet",""")
        assertEquals(listOf(PlayMode.TIMED, HandFilter.LEFT, ScoreView.STAFF), listOf(s.mode, s.hand, s.view))
        assertTrue(bad(""""mode":"free",""").contains("l1 mode"))
        assertTrue(bad(""""hand":"x",""").contains("l1 hand"))
        assertTrue(bad(""""view":"x",""").contains("l1 view"))
    }

    @Test fun introSteps() {
        assertNull(one().intro)
        // An empty intro list is stored as null, the same as an absent one.
        assertNull(intro(""))
        assertTrue(bad(""""intro":[{"text":"  "}],""").contains("l1 intro step 0 needs text"))
        // Text is trimmed, a blank label becomes null, a negative at becomes 0 ms, and colors
        // "Gold", absent and empty map to YELLOW while " Cyan " maps to CYAN.
        val st = intro("""{"text":" Go ","hand":"L","label":" ","keys":[{"midi":60,"at":-5},
            {"midi":62,"color":"Gold"},{"midi":64,"color":" Cyan "},{"midi":65,"color":""}]}""")!![0]
        assertEquals("Go", st.text)
        assertEquals(Hand.LEFT, st.hand)
        assertNull(st.label)
        assertEquals(0, st.keys[0].atMs)
        assertEquals(listOf(IntroColor.YELLOW, IntroColor.YELLOW, IntroColor.CYAN, IntroColor.YELLOW), st.keys.map { it.color })
        // An unknown color, a key out of range (midi 30) and finger 6 each fail.
        bad(""""intro":[{"text":"t","keys":[{"midi":60,"color":"red"}]}],""")
        bad(""""intro":[{"text":"t","keys":[{"midi":30}]}],""")
        bad(""""intro":[{"text":"t","finger":6}],""")
    }

    @Test fun blankTitlesFallBackToId() {
        val c = course(ch("c", les()))[0]
        assertEquals("c" to "l1", c.title to c.lessons[0].title)
    }

    @Test fun malformedJsonIsIllegalArgument() {
        // Broken JSON surfaces as IllegalArgumentException, and an object with no chapters parses
        // as an empty course.
        err { ContentParser.parseCourse("{chapters:[") }
        assertTrue(ContentParser.parseCourse("{}").isEmpty())
    }

    /**
     * Chapters a and b hold lessons l1, l2 and l3; song s has arrangements easy and medium, and
     * bare has none.
     */
    private val cat = Catalog.Ready(
        course(ch("a", les("l1"), les("l2")), ch("b", les("l3"))),
        songs("""{"id":"easy","label":"Easy","notes":[$n]},{"id":"medium","notes":[$n]}""") +
            ContentParser.parseSongs("""{"songs":[{"id":"bare"}]}"""),
    )

    @Test fun playableLessons() {
        // The subtitle is the chapter title, which falls back to its id a; the next lesson crosses
        // into chapter b. With no authored intro, four default steps apply.
        val p = cat.playable("lesson", "l2", "default")!!
        assertEquals("a", p.subtitle)
        assertEquals("l3" to "play/lesson/l3/default", p.nextTitle to p.nextRoute)
        assertEquals(4, p.intro.size)
        val last = cat.playable("lesson", "l3", "default")!!
        assertEquals("b", last.subtitle)
        // The last lesson has no next lesson.
        assertNull(last.nextTitle)
        assertNull(last.nextRoute)
        assertNull(cat.playable("lesson", "zz", "default"))
    }

    @Test fun playableSongs() {
        // The unknown arrangement hard resolves to easy, the first one; progressId joins song and
        // arrangement, and the subtitle joins composer and label with a middle dot.
        val p = cat.playable("song", "s", "hard")!!
        assertEquals("song:s:easy", p.progressId)
        assertEquals("Bach · Easy", p.subtitle)
        assertNull(p.nextRoute)
        assertEquals("song:s:medium", cat.playable("song", "s", "medium")!!.progressId)
        // A song with no arrangements and an unknown kind both give null.
        assertNull(cat.playable("song", "bare", "easy"))
        assertNull(cat.playable("album", "s", "easy"))
    }
}
