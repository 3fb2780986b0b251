uniform mat4 u_mvp_matrix;
attribute vec4 a_position;
varying vec3 v_position;
void main() {
  gl_Position = u_mvp_matrix * a_position;
  v_position = a_position.xyz;
}
