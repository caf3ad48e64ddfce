/*
 * Single-method callback through which ITg.open reports its outcome.
 */
package et.song.tg.face;

/** Handed to {@link ITg#open}: told once whether the transport opened (0) or not (-1). */
public interface IFinish {

    void OpenCallbk(int result);
}
