#ifdef GL_ES
precision mediump float;
#endif
uniform vec3 u_uvw_offset;
varying vec3 v_position;

float hash(vec3 p) {
  return fract(sin(dot(p, vec3(12.9898, 78.233, 37.719))) * 43758.5453);
}

// Value noise: the hashed lattice corners blended with a smooth fade.
float noise(vec3 p) {
  vec3 i = floor(p);
  vec3 f = fract(p);
  f = f * f * (3.0 - 2.0 * f);
  return mix(mix(mix(hash(i), hash(i + vec3(1.0, 0.0, 0.0)), f.x),
                 mix(hash(i + vec3(0.0, 1.0, 0.0)), hash(i + vec3(1.0, 1.0, 0.0)), f.x), f.y),
             mix(mix(hash(i + vec3(0.0, 0.0, 1.0)), hash(i + vec3(1.0, 0.0, 1.0)), f.x),
                 mix(hash(i + vec3(0.0, 1.0, 1.0)), hash(i + vec3(1.0, 1.0, 1.0)), f.x), f.y), f.z);
}

void main() {
  vec3 p = v_position * 6.0 + u_uvw_offset;
#ifdef NOISE_LOD3
  float n = 0.5 * noise(p) + 0.25 * noise(p * 2.0) + 0.125 * noise(p * 4.0) + 0.125 * noise(p * 8.0);
#else
  float n = noise(p);
#endif
  gl_FragColor = vec4(mix(vec3(0.8, 0.1, 0.0), vec3(1.0, 0.85, 0.3), n), 1.0);
}
