#ifdef GL_ES
precision mediump float;
#endif
struct Light {
  vec3 direction;
  vec3 diffuse_color;
  vec3 ambient_color;
};
struct Material {
  vec3 diffuse_color;
  vec3 ambient_color;
};
uniform Light u_light;
uniform Material u_material;
uniform sampler2D s_texture;
uniform sampler2D s_shadow_texture;
uniform float u_burn_factor;
varying vec2 v_texCoord;
varying vec3 v_normal;
varying vec4 v_shadowCoord;
void main() {
  vec3 wood = texture2D(s_texture, v_texCoord).rgb;
  float diffuse = max(dot(normalize(v_normal), u_light.direction), 0.0);
  // The shadow map is white where nothing stands between the plank and the light.
  float lit = texture2D(s_shadow_texture, v_shadowCoord.xy / v_shadowCoord.w).r;
  vec3 color = wood * (u_light.ambient_color * u_material.ambient_color
      + u_light.diffuse_color * u_material.diffuse_color * diffuse * lit);
  // A negative burn factor means the plank is not burning.
  if (u_burn_factor >= 0.0) {
    color = mix(color, vec3(1.0, 0.3, 0.0), u_burn_factor);
  }
  gl_FragColor = vec4(color, 1.0);
}
