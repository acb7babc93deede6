// Stand-in for a non-public library type that names a parameter of SystemHelper's abstract members.
package s;

public class g_2 {}
