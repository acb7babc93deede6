// Stand-in for the non-public library interface that SystemHelper implements (two callbacks).
package n0;

public interface q0_2 {
  void b();

  void c();
}
