uniform mat4 u_mvp_matrix;
uniform mat4 u_shadow_mvp_matrix;
uniform mat3 u_normal_matrix;
uniform vec2 u_uv_offset;
attribute vec4 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec4 v_shadowCoord;
void main() {
  gl_Position = u_mvp_matrix * a_position;
  v_texCoord = a_texCoord + u_uv_offset;
  v_normal = u_normal_matrix * a_normal;
  v_shadowCoord = u_shadow_mvp_matrix * a_position;
}
